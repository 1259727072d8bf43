// Stand-in for an AppLovin MAX rewarded ad: loadAd makes it ready and showAd uses it up. (The
// project calls these members only; it creates no MAX ad, so nothing here reaches a listener.)
package com.applovin.mediation.ads;

import android.app.Activity;

public final class MaxRewardedAd {
    private volatile boolean ready = false;

    private MaxRewardedAd() {
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        ready = true;
    }

    public void showAd(String placement, Activity activity) {
        ready = false;
    }
}

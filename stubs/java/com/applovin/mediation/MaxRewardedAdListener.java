// Stand-in for the AppLovin MAX rewarded-ad listener.
package com.applovin.mediation;

public interface MaxRewardedAdListener {
    void onAdLoaded(MaxAd maxAd);

    void onAdDisplayed(MaxAd maxAd);

    void onAdHidden(MaxAd maxAd);

    void onAdClicked(MaxAd maxAd);

    void onAdLoadFailed(String adUnitId, MaxError maxError);

    void onAdDisplayFailed(MaxAd maxAd, MaxError maxError);

    void onUserRewarded(MaxAd maxAd, MaxReward maxReward);
}

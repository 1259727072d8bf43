/*
 * Reports the same game events to Facebook app events and ties app activation to the activity
 * lifecycle. A new logger is created on every onResume, and the track methods call mLogger
 * directly, so they rely on onResume having run first.
 */
package com.fenvolia.analytics;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.fenvolia.fenvolia.LifecycleObserver;

public class JFacebook extends LifecycleObserver {
    private Activity mActivity;
    private AppEventsLogger mLogger;

    public JFacebook(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onResume() {
        AppEventsLogger.activateApp(mActivity);
        mLogger = AppEventsLogger.newLogger(mActivity);
    }

    @Override
    public void onPause() {
        AppEventsLogger.deactivateApp(mActivity);
    }

    @Override
    public void trackTutorialComplete(boolean success) {
        Bundle params = new Bundle();
        // Unlike the other trackers, a failed tutorial is still logged, with fb_success set to
        // "0".
        params.putString("fb_success", success ? "1" : "0");
        mLogger.logEvent("fb_mobile_tutorial_completion", params);
    }

    @Override
    public void trackLevelAchieved(int level) {
        Bundle params = new Bundle();
        params.putInt("fb_level", level);
        mLogger.logEvent("fb_mobile_level_achieved", params);
    }

    @Override
    public void trackPurchase(String purchaseName, float price, String currencyCode) {
        Bundle params = new Bundle();
        params.putString("fb_currency", currencyCode);
        params.putString("fb_content_id", purchaseName);
        params.putInt("fb_num_items", 1);
        // The price is passed as the event's value, and each purchase counts as exactly one item.
        mLogger.logEvent("fb_mobile_purchase", price, params);
    }
}

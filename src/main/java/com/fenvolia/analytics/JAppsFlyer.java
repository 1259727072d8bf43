/*
 * Sends game analytics events to AppsFlyer, but only after a user ID has been supplied.
 * setTrackingID fetches the AppsFlyer singleton once and then, on the UI thread, sets the customer
 * ID, starts tracking, records an app launch and logs a login event. Every track method checks
 * mAppsFlyerLib and does nothing while it is still null, so events raised before a non-empty
 * tracking ID arrives are dropped, not queued.
 */
package com.fenvolia.analytics;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.fenvolia.fenvolia.LifecycleObserver;

import java.util.HashMap;
import java.util.Map;

public class JAppsFlyer extends LifecycleObserver {
    private Activity mActivity;
    private AppsFlyerLib mAppsFlyerLib;
    private String mDevKey;

    public JAppsFlyer(Activity activity, String devKey) {
        mActivity = activity;
        mDevKey = devKey;
    }

    @Override
    public void setTrackingID(final String tid) {
        // The null check makes this a one-shot setup: a later call with a different ID is ignored,
        // and an empty ID leaves the object uninitialised.
        if (mAppsFlyerLib == null && ! tid.isEmpty()) {
            // The field is set on the calling thread, before the Runnable below runs, so the track
            // methods stop ignoring events from this point.
            mAppsFlyerLib = AppsFlyerLib.getInstance();

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAppsFlyerLib.setCustomerUserId(tid);
                    mAppsFlyerLib.startTracking(mActivity.getApplication(), mDevKey);
                    mAppsFlyerLib.trackAppLaunch(mActivity.getApplication(), mDevKey);

                    // The login event is sent with an empty value map.
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    mAppsFlyerLib.trackEvent(mActivity.getApplication(), "af_login", eventValue);
                }   
            });
        }
    }

    @Override
    public void trackTutorialComplete(boolean success) {
        // A failed tutorial is not reported at all; only success sends an event, with af_success
        // fixed at 1.
        if (mAppsFlyerLib != null && success) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_success", 1);
            mAppsFlyerLib.trackEvent(mActivity.getApplicationContext(), "af_tutorial_completion", eventValue);
        }
    }

    @Override
    public void trackLevelAchieved(int level) {
        if (mAppsFlyerLib != null) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_level", level);
            mAppsFlyerLib.trackEvent(mActivity.getApplicationContext(), "af_level_achieved", eventValue);
        }
    }

    @Override
    public void trackPurchase(String purchaseName, float price, String currencyCode) {
        if (mAppsFlyerLib != null) {
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_currency", currencyCode);
            eventValue.put("af_content_id", purchaseName);
            // The price is stored as a boxed Float.
            eventValue.put("af_revenue", price);
            mAppsFlyerLib.trackEvent(mActivity.getApplicationContext(), "af_purchase", eventValue);
        }
    }
}

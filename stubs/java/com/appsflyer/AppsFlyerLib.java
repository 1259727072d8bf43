// Stand-in for the AppsFlyer attribution SDK's entry point (com.appsflyer.AppsFlyerLib). It sends
// nothing: each call logs, under the tag "AppsFlyer", what the SDK would send.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static AppsFlyerLib instance;

    private String customerUserId;
    private String devKey;

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) {
            instance = new AppsFlyerLib();
        }
        return instance;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    /**
     * Only stores the key and logs; the AppsFlyer SDK also registers for the application's
     * activity lifecycle so it can report sessions.
     */
    public void startTracking(Application application, String key) {
        devKey = key;
        Log.i(TAG, "start tracking " + application.getPackageName() + " devKey=" + key
                + " customerUserId=" + customerUserId);
    }

    public void trackAppLaunch(Context context, String key) {
        send(context, "launch", key, null);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        send(context, "event " + eventName, devKey, eventValues);
    }

    private void send(Context context, String what, String key, Map<String, Object> values) {
        if (key == null) {
            Log.w(TAG, what + " dropped: tracking has not started");
            return;
        }
        Log.i(TAG, what + (values == null ? "" : " " + new TreeMap<>(values))
                + " customerUserId=" + customerUserId + " app=" + context.getPackageName());
    }
}

// Stand-in for the Adjust attribution SDK's entry point (com.adjust.sdk.Adjust). It sends nothing:
// each call logs, under the tag "Adjust", what the SDK would send. Global callback parameters and
// the push token are kept and go with every later event.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Adjust {
    static final String TAG = "Adjust";
    private static final Map<String, String> globalCallbackParameters = new TreeMap<>();
    private static AdjustConfig config;
    private static String pushToken;

    public static synchronized void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "session appToken=" + config.appToken + " environment=" + config.environment
                + " app=" + config.packageName);
        if (pushToken != null) {
            Log.i(TAG, "push token " + pushToken);
        }
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null) {
            Log.w(TAG, "event " + event.eventToken + " dropped: SDK not initialized");
            return;
        }
        String revenue = event.currency == null ? "" : " revenue=" + event.revenue + " currency=" + event.currency;
        Log.i(TAG, "event " + event.eventToken + revenue + " callbackParameters=" + globalCallbackParameters);
    }

    public static synchronized void addGlobalCallbackParameter(String key, String value) {
        globalCallbackParameters.put(key, value);
    }

    public static synchronized void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        Log.i(TAG, "third party sharing enabled=" + sharing.enabled + " granularOptions=" + sharing.granularOptions);
    }

    /**
     * Before initSdk the token is only kept; initSdk sends it with the session.
     */
    public static synchronized void setPushToken(String token, Context context) {
        pushToken = token;
        if (config != null) {
            Log.i(TAG, "push token " + token + " app=" + context.getPackageName());
        }
    }
}

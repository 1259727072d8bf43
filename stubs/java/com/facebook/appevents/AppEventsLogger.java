// Stand-in for the Facebook SDK's AppEventsLogger: logs each app event it would send, with its
// value, parameters and the user it is sent for, and whether the app is active.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private static volatile String userId;
    private static volatile boolean active;

    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    /**
     * Only sets the flag and logs; the Facebook SDK logs an app activation event and tracks the
     * session.
     */
    public static void activateApp(Context context) {
        active = true;
        Log.i(TAG, "activateApp " + context.getClass().getName());
    }

    public static void deactivateApp(Context context) {
        active = false;
        Log.i(TAG, "deactivateApp " + context.getClass().getName());
    }

    public static void setUserID(String id) {
        userId = id;
        Log.i(TAG, "setUserID " + id);
    }

    public void logEvent(String eventName, Bundle parameters) {
        send(eventName, null, parameters);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        send(eventName, valueToSum, parameters);
    }

    private void send(String eventName, Double valueToSum, Bundle parameters) {
        StringBuilder line = new StringBuilder("logEvent ").append(eventName);
        if (valueToSum != null) {
            line.append(" value=").append(valueToSum);
        }
        line.append(" {");
        if (parameters != null) {
            String separator = "";
            for (String key : new TreeSet<>(parameters.keySet())) {
                line.append(separator).append(key).append('=').append(parameters.get(key));
                separator = ", ";
            }
        }
        line.append("} app=").append(packageName).append(" user=").append(userId).append(active ? "" : " (inactive)");
        Log.i(TAG, line.toString());
    }
}

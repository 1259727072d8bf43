// Stand-in for Firebase Analytics: one instance per process that logs each event it would send,
// with its parameters and the user id set last.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private final String packageName;
    private volatile String userId;

    private FirebaseAnalytics(Context context) {
        packageName = context.getApplicationContext().getPackageName();
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics(context);
        }
        return instance;
    }

    public void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }

    /**
     * Nothing is uploaded or validated, whereas the library checks event names and queues events
     * for upload.
     */
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder("logEvent ").append(name).append(" {");
        if (params != null) {
            String separator = "";
            for (String key : new TreeSet<>(params.keySet())) {
                line.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        line.append("} app=").append(packageName).append(" user=").append(userId);
        Log.i(TAG, line.toString());
    }

    /**
     * Only one of the library's event names is defined here, and Param lists only six of its
     * parameter names.
     */
    public static final class Event {
        public static final String AD_IMPRESSION = "ad_impression";

        private Event() {
        }
    }

    public static final class Param {
        public static final String AD_PLATFORM = "ad_platform";
        public static final String AD_SOURCE = "ad_source";
        public static final String AD_FORMAT = "ad_format";
        public static final String AD_UNIT_NAME = "ad_unit_name";
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";

        private Param() {
        }
    }
}

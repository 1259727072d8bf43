// Stand-in for the GameAnalytics SDK (com.gameanalytics.sdk.GameAnalytics). It sends nothing: it
// logs, under the tag "GameAnalytics", the session start the SDK would send.
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

public class GameAnalytics {
    private static final String TAG = "GameAnalytics";

    public static void initializeWithGameKey(Activity activity, String key, String secretKey) {
        if (key == null || key.isEmpty() || secretKey == null || secretKey.isEmpty()) {
            Log.w(TAG, "not initialized: game key and secret key are required");
            return;
        }
        Log.i(TAG, "session start gameKey=" + key + " app=" + activity.getPackageName());
    }
}

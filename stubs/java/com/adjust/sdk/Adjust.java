// Stand-in for the Adjust attribution SDK's entry point (com.adjust.sdk.Adjust). It sends nothing:
// it keeps the push token and logs it under the tag "Adjust".
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public class Adjust {
    static final String TAG = "Adjust";
    private static String pushToken;

    public static synchronized void setPushToken(String token, Context context) {
        pushToken = token;
        Log.i(TAG, "push token " + token + " app=" + context.getPackageName());
    }
}

// Stand-in for SafeDK's Logger (com.safedk.android.utils.Logger), which is not on Maven Central:
// a stand-in that writes each message to the Android log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String msg) {
        Log.d("SafeDK", msg);
    }
}

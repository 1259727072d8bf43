// Stand-in for Appboy's logger (com.appboy.support.AppboyLogger): LogLevel is the lowest
// android.util.Log priority that the Appboy stand-ins write to logcat.
package com.appboy.support;

import android.util.Log;

public class AppboyLogger {
    public static int LogLevel = Log.INFO;

    public static void log(int priority, String tag, String message) {
        if (priority >= LogLevel) {
            Log.println(priority, tag, message);
        }
    }
}

// Stand-in for the Garsavan ads SDK's logger: the other Garsavan stand-ins log what they do under
// the tag "Garsavan" once logs are enabled.
package com.garsavan.internal.util;

import android.util.Log;

public final class GarsavanLogger {
    private static volatile boolean enableLogs = false;

    private GarsavanLogger() {
    }

    public static void setEnableLogs(boolean enable) {
        enableLogs = enable;
    }

    public static void log(String message) {
        if (enableLogs) Log.i("Garsavan", message);
    }
}

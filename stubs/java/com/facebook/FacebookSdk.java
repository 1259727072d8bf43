// Stand-in for the Facebook SDK's FacebookSdk: logs the automatic app-event logging switch.
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        Log.i("FacebookSdk", "automatic app-event logging " + (enabled ? "on" : "off"));
    }
}

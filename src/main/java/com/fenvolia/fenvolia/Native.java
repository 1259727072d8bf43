package com.fenvolia.fenvolia;

import android.util.Log;

public class Native {

    /**
     * Writes an info-level message to logcat under the tag "fenvolia".
     */
    static public void log(String log) {
        Log.i("fenvolia", log);
    }

}

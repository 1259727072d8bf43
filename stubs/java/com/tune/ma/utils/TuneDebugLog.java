// Stand-in for the Tune SDK's log settings (com.tune.ma.utils.TuneDebugLog). It logs the level it
// is given under the tag "Tune".
package com.tune.ma.utils;

import android.util.Log;

public class TuneDebugLog {
    public static void setLogLevel(int logLevel) {
        Log.i("Tune", "log level " + logLevel);
    }
}

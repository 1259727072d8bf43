// Stand-in for the Tune SDK's activity hooks (com.tune.ma.application.TuneActivity). It logs, under
// the tag "Tune", each activity start, resume and stop it is told of.
package com.tune.ma.application;

import android.app.Activity;
import android.util.Log;

public class TuneActivity {
    private static final String TAG = "Tune";

    public static void onStart(Activity activity) {
        Log.i(TAG, "activity start " + activity.getLocalClassName());
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "activity resume " + activity.getLocalClassName());
    }

    public static void onStop(Activity activity) {
        Log.i(TAG, "activity stop " + activity.getLocalClassName());
    }
}

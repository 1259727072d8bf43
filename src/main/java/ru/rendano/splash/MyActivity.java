/*
 * Loads the native "support" library and runs its init routine, then launches the activity class
 * named by sGameActivity in a fresh task.
 */
package ru.rendano.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MyActivity extends Activity {

    private native void init();

    public String sGameActivity = "com.qualetra.zgs.ZGIActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.loadLibrary("support");
        // This must follow loadLibrary, because the native method has no binding until the library
        // is loaded.
        init();

        Intent intent = null;
        try {
            intent = new Intent(this, Class.forName(sGameActivity));

            // CLEAR_TASK only takes effect together with NEW_TASK; it finishes activities already
            // in the task, including this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            // If the class is absent, this activity stays open.
            e.printStackTrace();
        }
    }
}

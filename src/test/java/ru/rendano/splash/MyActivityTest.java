/*
 * Checks under Robolectric that taking MyActivity through its setup lifecycle starts ZGIActivity
 * with exactly the new-task and clear-task flags, so the game opens on its own in a cleared task.
 */
package ru.rendano.splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    @Test
    public void startsTheGameActivityInAFreshTask() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.qualetra.zgs.ZGIActivity", started.getComponent().getClassName());
        // assertEquals compares the whole flag set, so any extra flag on the started intent also
        // fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
    }
}

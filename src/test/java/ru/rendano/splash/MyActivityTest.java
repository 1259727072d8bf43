package ru.rendano.splash;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    @Test
    public void startsAfterLoadingTheSupportLibrary() {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

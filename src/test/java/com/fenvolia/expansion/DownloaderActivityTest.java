/*
 * Exercises the expansion download screen. A plain setup shows the dashboard with a Pause button
 * and starts nothing. run() wires up a DownloaderService by hand so the download flow can proceed.
 * With no file, the licence is refused and the failed state shows. With the file present, the
 * activity starts the return class and finishes.
 */
package com.fenvolia.expansion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.qualetra.zgs.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.rendano.splash.MyActivity;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<DownloaderActivity> build() {
        Intent intent = new Intent(app, DownloaderActivity.class)
                .putExtra(DownloaderActivity.EXTRA_CLASS, MyActivity.class.getName());
        return Robolectric.buildActivity(DownloaderActivity.class, intent);
    }

    /** Binds and starts the download service as the system would, then runs what it posted. */
    private DownloaderActivity run(ActivityController<DownloaderActivity> controller) {
        // Robolectric doesn't bind services by itself, so the service's binder is registered under
        // its component name before the activity is set up and binds to it.
        DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloaderService.class), service.onBind(null));
        controller.setup();
        // The service intent the activity started is passed to onStartCommand by hand, with flags
        // 0 and start id 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Idling delivers to the activity what the service posted back.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void showsTheDownloadScreen() {
        DownloaderActivity activity = build().setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.approveCellular).getVisibility());
        assertEquals("Pause", ((TextView) activity.findViewById(R.id.pauseButton)).getText().toString());
        // Just showing the download screen starts no other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedLicenceShowsTheFailedState() {
        DownloaderActivity activity = run(build());
        assertEquals(activity.getString(R.string.state_failed_unlicensed),
                ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        // In the failed state the dashboard is hidden and the activity stays open instead of
        // finishing.
        assertEquals(View.GONE, activity.findViewById(R.id.downloaderDashboard).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void presentFileGoesStraightToTheReturnClass() throws Exception {
        ActivityController<DownloaderActivity> controller = build();
        // The file is created before run() sets the activity up, so it is present from the start.
        File file = DownloaderActivity.getExpansionFile(controller.get());
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        DownloaderActivity activity = run(controller);
        assertEquals(MyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        file.delete();
    }
}

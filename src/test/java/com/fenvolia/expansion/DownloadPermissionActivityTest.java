/*
 * Checks the storage-permission screen. When the expansion file exists, the screen starts the
 * class named in EXTRA_CLASS and finishes. Otherwise its dialog first requests storage
 * permissions, and after a refusal that shows no rationale it sends the user to the app's settings
 * page. Each test builds its own controller and file path, and the file is deleted after each
 * test.
 */
package com.fenvolia.expansion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.rendano.splash.MyActivity;

@RunWith(RobolectricTestRunner.class)
public class DownloadPermissionActivityTest {
    /**
     * EXTRA_CLASS names the activity to go on to, which assertWentOn expects to be MyActivity.
     */
    private final ActivityController<DownloadPermissionActivity> controller = Robolectric.buildActivity(
            DownloadPermissionActivity.class, new Intent(RuntimeEnvironment.getApplication(), DownloadPermissionActivity.class)
                    .putExtra(DownloadPermissionActivity.EXTRA_CLASS, MyActivity.class.getName()));
    /**
     * The path comes from an activity that has not been created yet. No file exists until
     * createFile makes one.
     */
    private final File file = DownloaderActivity.getExpansionFile(controller.get());

    private void createFile() throws Exception {
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
    }

    @After
    public void deleteFile() {
        // Deleting the file keeps one test's file from letting another test go straight on.
        file.delete();
    }

    private void assertWentOn(Activity activity) {
        assertEquals(MyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goesOnAtOnceWhenTheFileCanBeRead() throws Exception {
        createFile();
        DownloadPermissionActivity activity = controller.setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertWentOn(activity);
    }

    @Test
    public void dialogAsksForStorageAccessThenSendsToTheSettingsAfterARefusal() {
        DownloadPermissionActivity activity = controller.create().get();
        activity.showDialogue(activity.system_settings);
        clickPositive();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Refused with no rationale to show: the user chose not to be asked again.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // After the refusal, the same button no longer asks again and opens the application
        // details settings instead.
        activity.showDialogue(activity.system_settings);
        clickPositive();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI is "package:" followed by this app's package name, which selects the app on
        // the settings page.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    private static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

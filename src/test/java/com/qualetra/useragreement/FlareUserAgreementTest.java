/*
 * Drives the user agreement dialog in an activity and checks what each button does: the listener
 * calls counted in accepted, the accepted version stored in the default shared preferences, and
 * whether a dialog shows again. A check with a version not yet accepted shows a dialog and holds
 * the listener back. click presses a button on the latest dialog and idles the main looper so the
 * work its handler posts runs before the asserts.
 */
package com.qualetra.useragreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FlareUserAgreementTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private int accepted;
    /**
     * Counts acceptances, so a test can tell a listener call apart from a dialog that merely
     * closed.
     */
    private final IFlareUserAgreementListener listener = () -> accepted++;

    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void acceptingCallsTheListenerAndASecondCheckNeedsNoDialog() {
        new FlareUserAgreement(3, false).check(activity, listener);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, accepted);

        AlertDialog dialog = click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(1, accepted);
        // The accepted version, 3, is stored under the agreement's key; the -1 default would show
        // that nothing was written.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(FlareUserAgreement.KEY_USER_AGREEMENT_ACCEPTED_VERSION, -1));

        new FlareUserAgreement(3, false).check(activity, listener);
        assertEquals(2, accepted);
        // The latest dialog is still the first one, so the second check with an already accepted
        // version showed no dialog and called the listener straight away.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNewerVersionShowsTheDialogAgain() {
        new FlareUserAgreement(3, false).check(activity, listener);
        AlertDialog first = click(AlertDialog.BUTTON_POSITIVE);

        // Version 4 is above the stored 3, so a new dialog shows and the listener waits for it;
        // accepted stays at 1.
        new FlareUserAgreement(4, false).check(activity, listener);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(second != first && second.isShowing());
        assertEquals(1, accepted);
    }

    @Test
    public void flippedButtonsSwapAcceptAndDecline() {
        // With the flag set to true the Accept label moves to the negative button, so pressing the
        // positive one declines: the activity finishes, the listener is not called and no version
        // is stored.
        new FlareUserAgreement(3, true).check(activity, listener);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Accept", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, accepted);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .contains(FlareUserAgreement.KEY_USER_AGREEMENT_ACCEPTED_VERSION));
    }
}

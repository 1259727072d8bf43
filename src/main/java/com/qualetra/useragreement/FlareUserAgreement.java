/*
 * Decides whether the user agreement must be shown. It reads the version accepted earlier from the
 * app's default shared preferences and compares it with the version this instance was built with.
 * A match calls onAccepted at once, and otherwise a dialog is shown.
 */
package com.qualetra.useragreement;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FlareUserAgreement {

    public static final String LOG_TAG = "UserAgreement";
    public static final String KEY_USER_AGREEMENT_ACCEPTED_VERSION = "AcceptedUserAgreementVersion";

    private int version;
    private boolean hasFlippedButtons;
    private UserAgreementDialog dialog;
    public FlareUserAgreement(int version, boolean hasFlippedButtons) {
        this.version = version;
        this.hasFlippedButtons = hasFlippedButtons;
    }

    public void check(Activity activity, IFlareUserAgreementListener listener) {
        if (hasAccepted(activity)) {
            listener.onAccepted();
            return;
        }

        createDialog(activity, listener, version, hasFlippedButtons);
    }

    private boolean hasAccepted(Activity activity) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // Yields -1 when nothing was stored, so a first launch always prompts, and a stored 2
        // checked against version 3 prompts as well.
        return preferences.getInt(KEY_USER_AGREEMENT_ACCEPTED_VERSION, -1) == version;
    }

    private void createDialog(Activity activity, IFlareUserAgreementListener listener, int version, Boolean hasFlippedButtons) {

        // Closes a dialog this instance opened earlier, so repeated check calls never stack two
        // dialogs.
        if (dialog != null) {
            dialog.closeDialog();
        }

        dialog = new UserAgreementDialog(activity, listener, version, hasFlippedButtons);
        dialog.showDialog();
    }

}

/*
 * Builds the prompt from string resources and shows it as a non-cancelable dialog. The accept
 * handler stores the version in default shared preferences, dismisses the dialog and calls the
 * listener. The decline handler dismisses the dialog and finishes the activity. closeDialog can
 * run at any time and also clears the stored dialog, so a later showDialog builds a fresh one.
 */
package com.qualetra.useragreement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.util.Log;

import com.qualetra.zgs.R;

/**
 * The user agreement prompt. Accepting stores the version and tells the listener; declining closes
 * the activity, as the game can't go on without the agreement. Flipped buttons put accept on the
 * negative side and decline on the positive side.
 */
public class UserAgreementDialog {

    private final Activity activity;
    private final IFlareUserAgreementListener listener;
    private final int version;
    private final boolean hasFlippedButtons;
    private AlertDialog dialog;

    public UserAgreementDialog(Activity activity, IFlareUserAgreementListener listener, int version, Boolean hasFlippedButtons) {
        this.activity = activity;
        this.listener = listener;
        this.version = version;
        // Boolean.TRUE.equals turns a null argument into false instead of throwing while unboxing.
        this.hasFlippedButtons = Boolean.TRUE.equals(hasFlippedButtons);
    }

    public void showDialog() {
        DialogInterface.OnClickListener accept = (d, which) -> accept();
        DialogInterface.OnClickListener decline = (d, which) -> {
            closeDialog();
            activity.finish();
        };
        // Not cancelable, so back or a tap outside can't close the dialog until accept or decline
        // is chosen.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.user_agreement_title)
                .setMessage(R.string.user_agreement_message)
                .setCancelable(false);
        if (hasFlippedButtons) {
            builder.setPositiveButton(R.string.user_agreement_decline, decline)
                    .setNegativeButton(R.string.user_agreement_accept, accept);
        } else {
            builder.setPositiveButton(R.string.user_agreement_accept, accept)
                    .setNegativeButton(R.string.user_agreement_decline, decline);
        }
        dialog = builder.show();
    }

    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Clearing the field makes a second closeDialog do nothing and lets the dismissed dialog
        // be collected.
        dialog = null;
    }

    private void accept() {
        // apply writes to disk in the background, so the listener is called without waiting for
        // the write to finish.
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                .putInt(FlareUserAgreement.KEY_USER_AGREEMENT_ACCEPTED_VERSION, version).apply();
        Log.i(FlareUserAgreement.LOG_TAG, "Accepted version " + version);
        closeDialog();
        listener.onAccepted();
    }
}

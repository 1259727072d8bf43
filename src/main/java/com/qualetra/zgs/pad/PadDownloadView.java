/*
 * Builds and drives the download screen as one FrameLayout: a video surface, two logos, a bottom
 * progress panel with status text and a ring, and a top row of retry and mobile data buttons.
 * Callers choose what is shown with fadeInFlareLogo, showCinematic and showGameLogo, and they feed
 * download state through updateProgress, showError and showDownloadComplete. The last downloaded
 * and total byte counts are kept so the status text can be redrawn, for example when hold-to-skip
 * is toggled after completion. While skipping is enabled, the view takes all touches; holding for
 * HOLD_TO_SKIP_MS fills the ring and runs the skip action.
 */
package com.qualetra.zgs.pad;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualetra.zgs.ZGIActivity;
import com.fenvolia.video.AspectFitSurfaceView;
import com.fenvolia.zgi.R;

/**
 * Screen shown while Google Play Asset Delivery fetches the asset pack.
 *
 * Shows the splash logo, the cinematic video, download progress with retry and mobile data
 * actions, and a HOLD TO SKIP gesture once skipping is enabled.
 */
final class PadDownloadView extends FrameLayout {
    private static final int CONTROL_HEIGHT_DP = 48;
    private static final int ACTION_BUTTON_SPACING_DP = 8;
    private static final int ACTION_BUTTON_TEXT_COLOR = Color.WHITE;
    private static final int ACTION_BUTTON_BACKGROUND_COLOR = 0xFF327555;
    private static final int ACTION_BUTTON_HIGHLIGHT_COLOR = 0xFF285E44; // pressed/focused/hover feedback.
    private static final float FLARE_LOGO_ASPECT_RATIO = 1.6190476f;
    private static final float FLARE_LOGO_SCREEN_FRACTION = 0.60f;

    /**
     * Hold length that fills the ring: a 250 ms hold shows 0.25 progress, and the skip runs once
     * the elapsed time reaches this value.
     */
    private static final long HOLD_TO_SKIP_MS = 1_000;

    private final AspectFitSurfaceView videoView;
    private final ImageView gameLogo;
    private final ImageView flareLogo;
    private final TextView statusText;
    private final CircularProgressView progressView;
    private final LinearLayout progressPanel;
    private final Button retryButton;
    private final Button mobileDataButton;

    /**
     * skipAction runs only when a hold completes while skipEnabled is still true.
     */
    private Runnable skipAction;
    private boolean skipEnabled;
    private boolean holdInProgress;
    private long holdStartedAtMs;
    /**
     * Set while the latest progress is WAITING_FOR_WIFI; waitingForWifiProgress keeps that
     * snapshot so the button can reopen the dialog with its byte count.
     */
    private boolean waitingForWifi;
    /**
     * Limits the automatic dialog to once per Wi-Fi wait; it is cleared when the wait ends, on
     * errors and on completion.
     */
    private boolean mobileDataPromptShown;
    private PadAssetPackClient.Progress waitingForWifiProgress;
    /**
     * Non-null only while the dialog is showing; its dismiss listener clears it.
     */
    private AlertDialog mobileDataDialog;
    private Runnable mobileDataAction;

    PadDownloadView(ZGIActivity activity) {
        super(activity);
        // At first nothing is visible: the logos, the video, the panel and both buttons start
        // GONE, which leaves a black, focusable view.
        setBackgroundColor(Color.BLACK);
        setFocusable(true);

        // Children are added from bottom to top, and later children in a FrameLayout draw above
        // earlier ones, so the video lies under the logos and the panel and buttons lie on top.
        videoView = new AspectFitSurfaceView(activity);
        // Hidden until showCinematic().
        videoView.setVisibility(GONE);
        addView(videoView, new LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        gameLogo = new ImageView(activity);
        gameLogo.setImageResource(R.drawable.logo_zgs_symbol);
        gameLogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        gameLogo.setContentDescription(activity.getString(com.qualetra.zgs.R.string.pad_game_logo_description));
        gameLogo.setVisibility(GONE);
        addView(gameLogo, new LayoutParams(dp(180), dp(180), Gravity.CENTER));

        // Flare Games splash logo; uses fit-center scaling to preserve the logo's aspect ratio.
        // Starts hidden and is faded in by fadeInFlareLogo().
        flareLogo = new ImageView(activity);
        flareLogo.setImageResource(com.qualetra.zgs.R.drawable.logo_qualetra);
        flareLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        flareLogo.setContentDescription(activity.getString(com.qualetra.zgs.R.string.pad_qualetra_logo));
        flareLogo.setVisibility(GONE);

        // Fit within 60% of the screen width and height, preserving the logo's aspect ratio.
        int maxLogoW = Math.round(getResources().getDisplayMetrics().widthPixels  * FLARE_LOGO_SCREEN_FRACTION);
        int maxLogoH = Math.round(getResources().getDisplayMetrics().heightPixels * FLARE_LOGO_SCREEN_FRACTION);
        // Example on a 1080 by 1920 screen: the limits are 648 by 1152, and 1152 times the ratio
        // exceeds 648, so the width clamps to 648 and the height becomes 648 divided by the ratio,
        // about 400.
        int logoW = Math.round(maxLogoH * FLARE_LOGO_ASPECT_RATIO);
        int logoH;
        if (logoW > maxLogoW) {
            logoW = maxLogoW;
            logoH = Math.round(maxLogoW / FLARE_LOGO_ASPECT_RATIO);
        } else {
            logoH = maxLogoH;
        }
        addView(flareLogo, new LayoutParams(logoW, logoH, Gravity.CENTER));

        statusText = new TextView(activity);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(15);
        statusText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        statusText.setMaxLines(2);

        progressView = new CircularProgressView(activity);
        progressView.setPercentage(0);

        progressPanel = new LinearLayout(activity);
        progressPanel.setGravity(Gravity.CENTER_VERTICAL);
        progressPanel.setOrientation(LinearLayout.HORIZONTAL);
        progressPanel.setPadding(dp(12), dp(6), dp(12), dp(6));
        // Alpha 115 out of 255 gives a translucent black backing behind the text and ring.
        progressPanel.setBackgroundColor(Color.argb(115, 0, 0, 0));
        progressPanel.setVisibility(GONE);

        progressPanel.addView(statusText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        progressParams.leftMargin = dp(10);
        progressPanel.addView(progressView, progressParams);

        FrameLayout.LayoutParams progressPanelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                dp(CONTROL_HEIGHT_DP),
                Gravity.BOTTOM | Gravity.END);
        progressPanelParams.setMargins(dp(24), dp(24), dp(24), dp(12));
        addView(progressPanel, progressPanelParams);

        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);

        retryButton = new Button(activity);
        retryButton.setText(com.qualetra.zgs.R.string.pad_retry);
        retryButton.setVisibility(GONE);
        styleActionButton(retryButton);
        actionRow.addView(retryButton, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        mobileDataButton = new Button(activity);
        mobileDataButton.setText(com.qualetra.zgs.R.string.pad_use_mobile_data);
        mobileDataButton.setVisibility(GONE);
        styleActionButton(mobileDataButton);
        LinearLayout.LayoutParams mobileDataParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mobileDataParams.leftMargin = dp(ACTION_BUTTON_SPACING_DP);
        actionRow.addView(mobileDataButton, mobileDataParams);

        // The button row sits in the top end corner, apart from the progress panel in the bottom
        // end corner; both use the same control height.
        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                dp(CONTROL_HEIGHT_DP),
                Gravity.TOP | Gravity.END);
        actionParams.setMargins(dp(24), dp(12), dp(24), dp(24));
        addView(actionRow, actionParams);
    }

    SurfaceHolder videoSurfaceHolder() {
        return videoView.getHolder();
    }

    void setCinematicVideoSize(int width, int height) {
        videoView.setVideoSize(width, height);
    }

    /**
     * Hides the video and game logo and fades in the Flare Games splash logo over the given duration.
     */
    void fadeInFlareLogo(long durationMs) {
        videoView.setVisibility(GONE);
        gameLogo.setVisibility(GONE);
        // Cancelling first stops a running fade from finishing and overriding the alpha reset
        // below.
        flareLogo.animate().cancel();
        flareLogo.setAlpha(0f);
        flareLogo.setVisibility(VISIBLE);
        flareLogo.animate()
                .alpha(1f)
                .setDuration(durationMs)
                .start();
    }

    /**
     * Fades out the Flare Games splash logo and runs {@code onDone} when the fade ends.
     */
    void fadeOutFlareLogo(long durationMs, Runnable onDone) {
        // Only the alpha changes; the logo stays VISIBLE at zero alpha until showCinematic or
        // showGameLogo hides it.
        flareLogo.animate().cancel();
        flareLogo.animate()
                .alpha(0f)
                .setDuration(durationMs)
                .withEndAction(onDone)
                .start();
    }

    /**
     * Snap-cut: immediately hides the logos and shows the video container.
     */
    void showCinematic() {
        flareLogo.setVisibility(GONE);
        gameLogo.setVisibility(GONE);
        videoView.setVisibility(VISIBLE);
    }

    /** Shows the game symbol and disables skipping. */
    void showGameLogo() {
        videoView.setVisibility(GONE);
        flareLogo.setVisibility(GONE);
        gameLogo.setVisibility(VISIBLE);
        setSkipEnabled(false, null);
    }

    void updateProgress(PadAssetPackClient.Progress progress) {
        showProgressUi();
        allowWrappedStatus();
        // Any progress update means the download is not finished, so later setSkipEnabled calls
        // leave the status text alone.
        downloadComplete = false;
        // Negative counts are clamped to zero before they are stored and formatted.
        downloadedBytes = Math.max(0L, progress.downloadedBytes);
        totalBytes = Math.max(0L, progress.totalBytes);
        int percent = progress.percentage();
        progressView.setPercentage(percent);
        // Both buttons are hidden on every update and shown again only by the phase that needs
        // them.
        retryButton.setVisibility(GONE);
        mobileDataButton.setVisibility(GONE);

        boolean waitingForWifi = progress.phase == PadAssetPackClient.Phase.WAITING_FOR_WIFI;
        // Leaving the Wi-Fi wait resets the prompt and dismisses any open dialog, so a later wait
        // shows the dialog again.
        if (this.waitingForWifi && !waitingForWifi) {
            resetMobileDataPrompt();
        }
        this.waitingForWifi = waitingForWifi;
        waitingForWifiProgress = waitingForWifi ? progress : null;

        switch (progress.phase) {
            case TRANSFERRING:
                setPercentageStatus(com.qualetra.zgs.R.string.pad_transferring_game_files, percent);
                break;
            case MOUNTING:
                setPercentageStatus(com.qualetra.zgs.R.string.pad_mounting_game_files, percent);
                break;
            case WAITING_FOR_WIFI:
                setTransferStatus(com.qualetra.zgs.R.string.pad_waiting_for_wifi, percent);
                mobileDataButton.setVisibility(VISIBLE);
                // The dialog opens by itself only the first time in a wait; repeated
                // WAITING_FOR_WIFI updates leave it alone.
                showMobileDataPrompt(progress);
                break;
            case REQUIRES_CONFIRMATION:
                statusText.setText(com.qualetra.zgs.R.string.pad_google_play_confirmation);
                break;
            case FAILED:
                statusText.setText(formatDownloadFailure(progress));
                retryButton.setVisibility(VISIBLE);
                break;
            // Any other phase shows bytes and percent with the generic downloading text.
            default:
                setTransferStatus(com.qualetra.zgs.R.string.pad_downloading_game_files, percent);
                break;
        }
    }

    void showError(String message) {
        showProgressUi();
        allowWrappedStatus();
        statusText.setText(message);
        mobileDataButton.setVisibility(GONE);
        retryButton.setVisibility(VISIBLE);
        // The reset also closes any open mobile data dialog.
        resetMobileDataPrompt();
    }

    /**
     * Once downloadComplete is set, setSkipEnabled redraws the ready message; the byte counts are
     * the last values received from updateProgress.
     */
    private boolean downloadComplete;
    private long downloadedBytes;
    private long totalBytes;

    /** Shows the ready status with full progress in the download panel. */
    void showDownloadComplete() {
        showProgressUi();
        allowWrappedStatus();
        downloadComplete = true;
        // Raises the downloaded count to at least the total, so the ready text never shows a
        // partial size; 900 MB of 1 GB becomes 1 GB of 1 GB.
        downloadedBytes = Math.max(downloadedBytes, totalBytes);
        showReadyStatus(false);
        progressView.setPercentage(100);
        mobileDataButton.setVisibility(GONE);
        retryButton.setVisibility(GONE);
        resetMobileDataPrompt();
    }

    /** Hides the progress panel and action buttons and disables skipping. */
    void hideProgressUi() {
        // The hold is cancelled while skipEnabled still has its old value, so the ring is reset
        // before skipping is turned off.
        cancelHold();
        skipEnabled = false;
        skipAction = null;
        progressPanel.setVisibility(GONE);
        mobileDataButton.setVisibility(GONE);
        retryButton.setVisibility(GONE);
        resetMobileDataPrompt();
    }

    void setRetryAction(Runnable action) {
        // The action must be non-null; it runs on every click of the retry button.
        retryButton.setOnClickListener(v -> action.run());
    }

    void setMobileDataAction(Runnable action) {
        mobileDataAction = action;
        // The button reopens the dialog even after it was shown once in this wait, using the last
        // waiting snapshot; with no snapshot nothing opens.
        mobileDataButton.setOnClickListener(v -> showMobileDataPrompt(waitingForWifiProgress, true));
    }

    void setSkipEnabled(boolean enabled, Runnable action) {
        // The flags are set before cancelHold so that it resets the ring according to the new
        // state.
        skipEnabled = enabled;
        skipAction = action;
        cancelHold();
        // Only after completion do the ring and text reflect skipping: enabling shows the
        // hold-to-skip text with an empty ring, and disabling restores the full 100 percent ring.
        if (downloadComplete) {
            showReadyStatus(enabled);
            if (enabled) {
                progressView.setHoldProgress(0f);
            } else {
                progressView.setPercentage(100);
            }
        }
    }

    void cancelHold() {
        holdInProgress = false;
        removeCallbacks(updateHoldProgress);
        // When skipping is off, the ring shows download percentage, so it is left as it is.
        if (skipEnabled) {
            progressView.setHoldProgress(0f);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While skipping is enabled, all touches go to the hold-to-skip handler.
        return skipEnabled || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!skipEnabled) {
            return super.onTouchEvent(event);
        }
        // ACTION_UP ends the hold and reports a click for accessibility; a cancel or a second
        // finger aborts the hold. Other actions, such as moves, are consumed while the hold keeps
        // running.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startHold();
                return true;
            case MotionEvent.ACTION_UP:
                cancelHold();
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                cancelHold();
                return true;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // Returns true whether or not a click listener ran, since the touch has already been
        // handled.
        super.performClick();
        return true;
    }

    /**
     * Runs once per animation frame during a hold and measures time from holdStartedAtMs.
     * cancelHold removes it, and it stops rescheduling once progress reaches 1.
     */
    private final Runnable updateHoldProgress = new Runnable() {
        @Override
        public void run() {
            if (!holdInProgress) {
                return;
            }
            long elapsed = SystemClock.uptimeMillis() - holdStartedAtMs;
            float progress = Math.min(1f, elapsed / (float) HOLD_TO_SKIP_MS);
            progressView.setHoldProgress(progress);
            if (progress < 1f) {
                postOnAnimation(this);
                return;
            }
            // Cleared before the action runs, so the skip fires once per hold.
            holdInProgress = false;
            // Checked again because skipping may have been turned off, or its action cleared,
            // during the hold.
            if (skipEnabled && skipAction != null) {
                skipAction.run();
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        // Dismisses an open dialog so it does not stay up after the view leaves its window.
        dismissMobileDataDialog();
        super.onDetachedFromWindow();
    }

    private void showMobileDataPrompt(PadAssetPackClient.Progress progress) {
        showMobileDataPrompt(progress, false);
    }

    private void showMobileDataPrompt(PadAssetPackClient.Progress progress, boolean manuallyExpanded) {
        // No dialog opens without a snapshot or an action, a second dialog never opens while one
        // is showing, and the dialog does not open by itself again within the same wait.
        if (progress == null || mobileDataAction == null || mobileDataDialog != null ||
                (!manuallyExpanded && mobileDataPromptShown)) {
            return;
        }

        mobileDataPromptShown = true;

        // The message uses the byte count waiting for Wi-Fi, clamped at zero.
        String wifiBytes = Formatter.formatShortFileSize(getContext(),
                Math.max(0L, progress.waitingForWifiBytes));
        mobileDataDialog = new AlertDialog.Builder(getContext())
                .setTitle(com.qualetra.zgs.R.string.pad_mobile_data_title)
                .setMessage(getResources().getString(com.qualetra.zgs.R.string.pad_mobile_data_message, wifiBytes))
                .setNegativeButton(com.qualetra.zgs.R.string.pad_wait_for_wifi, null)
                .setPositiveButton(com.qualetra.zgs.R.string.pad_use_mobile_data,
                        (dialog, which) -> requestMobileDataDownload())
                .create();
        // Clears the field on every dismissal, including the wait button, so a new dialog can open
        // later.
        mobileDataDialog.setOnDismissListener(dialog -> mobileDataDialog = null);
        mobileDataDialog.show();
    }

    private void setTransferStatus(int template, int percent) {
        // The template arguments are downloaded size, total size and percent, in that order.
        statusText.setText(getResources().getString(template,
                formatBytes(downloadedBytes), formatBytes(totalBytes), percent));
    }

    private String formatDownloadFailure(PadAssetPackClient.Progress progress) {
        int messageResource = PadAssetPackPolicy.plainFailureMessageResource(
                progress.failureStatus, progress.errorCode);
        // A non-zero resource means a plain message exists for this status and error; otherwise
        // the generic failure text shows the numeric error code with its reason.
        if (messageResource != 0) {
            return getResources().getString(messageResource);
        }

        int reasonResource = PadAssetPackPolicy.errorReasonResource(progress.errorCode);
        String reason = getResources().getString(reasonResource);
        return getResources().getString(com.qualetra.zgs.R.string.pad_download_failed_with_reason,
                progress.errorCode,
                reason);
    }

    private void allowWrappedStatus() {
        // Undoes any single-line mode so that long status text can wrap to two lines.
        statusText.setSingleLine(false);
        statusText.setMaxLines(2);
    }

    private void setPercentageStatus(int template, int percent) {
        statusText.setText(getResources().getString(template, percent));
    }

    private void showReadyStatus(boolean holdToSkip) {
        int template = holdToSkip ? com.qualetra.zgs.R.string.pad_game_files_ready_hold_to_skip
                : com.qualetra.zgs.R.string.pad_game_files_ready;
        // Always reports 100 percent together with the stored byte counts.
        statusText.setText(getResources().getString(template,
                formatBytes(downloadedBytes), formatBytes(totalBytes), 100));
    }

    private void showProgressUi() {
        progressPanel.setVisibility(VISIBLE);
    }

    private String formatBytes(long bytes) {
        return Formatter.formatShortFileSize(getContext(), Math.max(0L, bytes));
    }

    private void requestMobileDataDownload() {
        // Dismisses first, so the dialog is gone before the action runs.
        dismissMobileDataDialog();
        if (mobileDataAction != null) {
            mobileDataAction.run();
        }
    }

    private void dismissMobileDataDialog() {
        if (mobileDataDialog != null) {
            mobileDataDialog.dismiss();
            mobileDataDialog = null;
        }
    }

    private void resetMobileDataPrompt() {
        waitingForWifi = false;
        waitingForWifiProgress = null;
        // Clearing this lets the next Wi-Fi wait open the dialog by itself again.
        mobileDataPromptShown = false;
        dismissMobileDataDialog();
    }

    private void startHold() {
        // Cancels any earlier hold, so a new touch restarts timing from zero and only one callback
        // is scheduled.
        cancelHold();
        holdStartedAtMs = SystemClock.uptimeMillis();
        holdInProgress = true;
        postOnAnimation(updateHoldProgress);
    }

    private FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    }

    private void styleActionButton(Button button) {
        // ColorStateList picks the first state set that matches, so the empty set must come last
        // as the default.
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_pressed},
                new int[] {android.R.attr.state_focused},
                new int[] {android.R.attr.state_hovered},
                new int[] {}
        };
        int[] colors = new int[] {
                ACTION_BUTTON_HIGHLIGHT_COLOR,
                ACTION_BUTTON_HIGHLIGHT_COLOR,
                ACTION_BUTTON_HIGHLIGHT_COLOR,
                ACTION_BUTTON_BACKGROUND_COLOR
        };
        button.setBackgroundTintList(new ColorStateList(states, colors));
        button.setTextColor(ACTION_BUTTON_TEXT_COLOR);
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded to the nearest pixel; at density 2.75, dp(48) gives 132.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

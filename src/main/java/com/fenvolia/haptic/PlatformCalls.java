/*
 * Static one-line wrappers around three platform calls: setting a window's display-cutout mode,
 * fetching the player's back-invoked dispatcher and constructing a notification channel.
 */
package com.fenvolia.haptic;

import android.app.NotificationChannel;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

import com.fenvolia.video.FenvoliaVideoPlayer;

public final class PlatformCalls {
    /**
     * The cutout field needs API 28, the back dispatcher API 33 and notification channels API 26.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int cutoutMode) {
        layoutParams.layoutInDisplayCutoutMode = cutoutMode;
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(FenvoliaVideoPlayer fenvoliaVideoPlayer) {
        return fenvoliaVideoPlayer.getOnBackInvokedDispatcher();
    }

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }
}

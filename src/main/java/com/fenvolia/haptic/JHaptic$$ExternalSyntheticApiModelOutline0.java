package com.fenvolia.haptic;

import android.app.NotificationChannel;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

import com.fenvolia.video.FenvoliaVideoPlayer;

/**
 * Static helpers that wrap individual platform calls so callers don't touch these APIs directly.
 */
public final class JHaptic$$ExternalSyntheticApiModelOutline0 {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(FenvoliaVideoPlayer fenvoliaVideoPlayer) {
        return fenvoliaVideoPlayer.getOnBackInvokedDispatcher();
    }

    /**
     * The int goes to NotificationChannel's importance argument.
     */
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int notificationManager) {
        return new NotificationChannel(channelId, channelName, notificationManager);
    }
}

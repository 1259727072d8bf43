/*
 * Wraps the Android NotificationChannel constructor in one static helper, passing the id, name and
 * importance through unchanged.
 */
package com.fenvolia.haptic;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel create(String channelId, CharSequence channelName, int importance)
    {
        return new NotificationChannel(channelId, channelName, importance);
    }
}

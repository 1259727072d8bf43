/*
 * Turns the alarm broadcasts set up by JNotifications.scheduleLocal into posted notifications,
 * using the stored title, text and id, with a tap that opens the app's launcher activity.
 */
package com.fenvolia.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalReceiver extends BroadcastReceiver {
    public static final String EXTRA_TITLE = "com.fenvolia.notifications.LocalReceiver.TITLE";
    public static final String EXTRA_TEXT = "com.fenvolia.notifications.LocalReceiver.TEXT";
    public static final String EXTRA_ID = "com.fenvolia.notifications.LocalReceiver.ID";

    @Override
    public void onReceive( Context context, Intent broadcastIntent )
    {
        String title = broadcastIntent.getStringExtra(EXTRA_TITLE);
        String text = broadcastIntent.getStringExtra(EXTRA_TEXT);
        final String packageName = context.getPackageName();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // If the launcher activity is already in the task, the activities above it are cleared and
        // it receives the intent instead of being recreated.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);

        int smalliconId = JNotifications.getSmallIconId(context);
        // A missing id extra falls back to 0, which gives the default channel; an empty title or
        // text means nothing is posted.
        JNotifications.createNotification(context, broadcastIntent.getIntExtra(EXTRA_ID, 0), title, text, smalliconId, null, pendingIntent);
    }
}

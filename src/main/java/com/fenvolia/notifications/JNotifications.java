/*
 * Manages the app's notification channels and local notifications for an Activity. The start hook
 * registers three channels. Local notifications are scheduled as AlarmManager alarms whose
 * broadcast reaches LocalReceiver, which posts them. The static helpers pick a channel from a
 * notification id, find the small icon and build the notification; FeedbackRequestService uses
 * them too, so push and local notifications follow the same channel rules and the same id-0
 * posting.
 */
package com.fenvolia.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fenvolia.fenvolia.LifecycleObserver;
import com.fenvolia.fenvolia.Native;

public class JNotifications extends LifecycleObserver {
    public static String CHANNEL_ID_DEFAULT = "default";
    public static String CHANNEL_ID_DEFENSE = "defense";
    public static String CHANNEL_ID_GACHA = "boxes";

    private Activity mActivity;
    public JNotifications(Activity activity) {
        mActivity = activity;
    }

    /**
     * Runs on every start; registering an id that already exists adds no second channel.
     */
    @Override
    public void onStart()
    {
        // create build-in notification channels
        createChannel(CHANNEL_ID_DEFAULT, "Default", "Default Channel");
        createChannel(CHANNEL_ID_DEFENSE, "Defense", "Defense Channel");
        createChannel(CHANNEL_ID_GACHA, "Boxes", "Boxes Channel");
    }

    private void createChannel(String id, String name, String description )
    {
        // Channels exist only from Android 8.0 (API 26); earlier versions skip this, and the
        // builder ignores the channel id there.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel( id, name, importance );
            channel.setDescription( description );

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mActivity.getSystemService( NotificationManager.class );
            notificationManager.createNotificationChannel( channel );
        }
    }

    protected PendingIntent buildIntent( int id, String title, String text )
    {
        Context context = mActivity.getApplicationContext();
        Intent intent = new Intent( context, LocalReceiver.class );
        // Extras do not count when the system matches intents, so this data Uri is what keeps each
        // id a separate PendingIntent. Ids 5 and 6 give separate alarms even with request code 0,
        // while another call with id 5 returns the same one.
        intent.setData( Uri.fromParts( "zgs", "localnotification/" + id, null ) );
        intent.putExtra( LocalReceiver.EXTRA_TITLE, title );
        intent.putExtra( LocalReceiver.EXTRA_TEXT, text );
        intent.putExtra( LocalReceiver.EXTRA_ID, id );
        // FLAG_UPDATE_CURRENT puts the newest title and text into a matching PendingIntent that
        // already exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast( context, 0, intent, flags );
    }

    public void scheduleLocal( int id, String title, String text, double secondsFromNow )
    {
        // Elapsed time since boot, counting sleep, so changes to the wall clock do not move the
        // alarm; 90.5 seconds adds 90500 ms, and the cast drops any fraction of a millisecond.
        long time = SystemClock.elapsedRealtime() + (long)( secondsFromNow * 1000.0 );
        Context context = mActivity.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = buildIntent( id, title, text );
        // cancel existing alarm, if exists
        alarmManager.cancel( pendingIntent );

        // From Android 12 (API 31) the app must be allowed to set exact alarms; without that
        // permission, set delivers the alarm inexactly, possibly later than asked.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            if( alarmManager.canScheduleExactAlarms() )
                alarmManager.setExact( AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pendingIntent );
            else
                alarmManager.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pendingIntent );
        } else {
            alarmManager.setExact( AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pendingIntent );
        }
    }

    public void removeLocal( int id )
    {
        Context context = mActivity.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Title and text play no part in intent matching, so nulls here still yield the
        // PendingIntent that scheduleLocal registered for this id.
        PendingIntent pendingIntent = buildIntent(id, null, null);
        alarmManager.cancel( pendingIntent );
    }

    public void removeAll()
    {
        // Clears notifications already shown; alarms still pending are not cancelled and will post
        // later.
        NotificationManagerCompat.from( mActivity ).cancelAll();
    }

    /**
     * Maps id ranges to channels: 999 gives default, 1000 to 2999 give defense, 3000 to 3999 give
     * the boxes channel, and 4000 or above, or any negative id, give default.
     */
    public static String getChannelId(int ID) {
        if (ID < 1000)
            return CHANNEL_ID_DEFAULT;
        if (ID < 3000)
            return CHANNEL_ID_DEFENSE;
        if (ID < 4000)
            return CHANNEL_ID_GACHA;
        return CHANNEL_ID_DEFAULT;
    }

    /**
     * returns notification small icon id if it exists, otherwise returns app launcher icon
     * @param context
     * @return notification small icon id or app launcher icon id
     */
    public static int getSmallIconId(Context context) {
        final String packageName = context.getPackageName();
        // check if resource exists in mipmap folders, if it doesn't then check drawable folders, otherwise return default value
        int smallIconId = context.getResources().getIdentifier("ic_stat_notify", "mipmap", packageName);
        // getIdentifier returns 0 when no resource matches, and each 0 moves the search to the
        // next fallback.
        if (smallIconId == 0)
            smallIconId = context.getResources().getIdentifier("ic_stat_notify", "drawable", packageName);
        if (smallIconId == 0)
            smallIconId = context.getApplicationInfo().icon;

        return smallIconId;
    }

    public static void createNotification(Context context, int notificationId, String title, String message, int smalliconId, Uri soundUri, PendingIntent pendingIntent) {
        // Both strings must be non-empty; otherwise the call logs through Native and posts
        // nothing.
        if (title == null || title.length() == 0 || message == null || message.length() == 0) {
            Native.log("Error when showing notification: title or text is null or empty.");
            return;
        }

        String channelID = getChannelId(notificationId);
        // Auto-cancel removes the notification when it is tapped, and BigTextStyle lets a long
        // message expand past one line.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelID)
                        .setSmallIcon(smalliconId)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pendingIntent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);
        // notificationId only chooses the channel; posting with the fixed id 0 means each new
        // notification replaces the one currently shown.
        notificationManager.notify(0, notificationBuilder.build());
    }
}

// Stand-in for the expansion downloader library's download service; a stand-in, not the library.
// Its licence check always refuses, so it never fetches a file: a started service reports
// STATE_FAILED_UNLICENSED to its client.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    public static final String EXTRA_PENDING_INTENT = "com.google.android.vending.expansion.downloader.PENDING_INTENT";
    private static final String PREFS = "expansion_downloader";
    private static final long RETRY_DELAY_MS = 60_000;

    private int state = IDownloaderClient.STATE_IDLE;
    private Messenger client;
    private PendingIntent notificationClient;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /** True when a download for this app version was recorded as completed. */
    public static boolean hasCompleted(Context c, int versionCode) {
        SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getInt("version", -1) == versionCode
                && prefs.getInt("state", -1) == IDownloaderClient.STATE_COMPLETED;
    }

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
                    client = msg.replyTo;
                    report();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE:
                    if (!isFinal()) setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE:
                    if (state == IDownloaderClient.STATE_PAUSED_BY_REQUEST) checkLicense();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_FLAGS:
                    // The flags are only stored and nothing here reads them, whereas the library
                    // uses the cellular flag to allow downloading over mobile data.
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("flags", msg.arg1).apply();
                    break;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            notificationClient = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        // The library's service handles its start on a worker thread; here the check runs at once
        // on the main thread inside onStartCommand.
        checkLicense();
        return START_NOT_STICKY;
    }

    /** The licence server stands in as one that refuses every request. */
    private void checkLicense() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        stopSelf();
    }

    private boolean isFinal() {
        // The failure states are numbered last.
        return state == IDownloaderClient.STATE_COMPLETED || state >= IDownloaderClient.STATE_FAILED_UNLICENSED;
    }

    private void setState(int newState) {
        state = newState;
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putInt("version", versionCode).putInt("state", newState).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        report();
    }

    private void report() {
        if (client == null) return;
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            client = null;
        }
    }

    /** Stopped before a final state: the app's alarm receiver starts the service again later. */
    @Override
    public void onDestroy() {
        if (!isFinal() && state != IDownloaderClient.STATE_PAUSED_BY_REQUEST) {
            Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName())
                    .putExtra(EXTRA_PENDING_INTENT, notificationClient);
            PendingIntent pi = PendingIntent.getBroadcast(this, 0, alarm,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE))
                    .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_DELAY_MS, pi);
        }
        super.onDestroy();
    }
}

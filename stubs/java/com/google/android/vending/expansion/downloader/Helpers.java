// Stand-in for the expansion downloader library's helpers (file names, paths, progress text and
// state texts); a stand-in, not the library.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.qualetra.zgs.R;

import java.io.File;
import java.util.Locale;

public class Helpers {

    /** Expansion files are named [main|patch].<version>.<package>.obb. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** Expansion files live in Android/obb/<package> on the shared storage. */
    public static String generateSaveFileName(Context c, String fileName) {
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        return new File(obb, fileName).getPath();
    }

    public static String getSpeedString(float kilobytesPerSecond) {
        return String.format(Locale.US, "%.2f", kilobytesPerSecond);
    }

    /**
     * From one hour up this gives h:mm:ss (3723000 ms reads 1:02:03), where the library shows only
     * hours and minutes.
     */
    public static String getTimeRemaining(long durationInMilliseconds) {
        long seconds = durationInMilliseconds / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A zero total gives 0.00MB / 0.00MB here; the library returns an empty string.
     */
    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE: return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL: return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING: return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING: return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED: return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_need_cellular;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_ROAMING: return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL: return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_CANCELED: return R.string.state_failed_canceled;
            // Unlisted states give state_failed here, not the library's unknown-state text.
            default: return R.string.state_failed;
        }
    }
}

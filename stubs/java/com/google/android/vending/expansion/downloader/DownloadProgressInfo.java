// Stand-in for the expansion downloader library's progress record; a stand-in, not the library.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /** Bytes for all files, and bytes fetched so far. */
    public long mOverallTotal;
    public long mOverallProgress;
    /** Milliseconds left at the current speed. */
    public long mTimeRemaining;
    /** Kilobytes per second. */
    public float mCurrentSpeed;
}

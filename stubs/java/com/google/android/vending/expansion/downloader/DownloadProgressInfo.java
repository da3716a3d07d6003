// Stand-in for the Google Play expansion-file downloader library's progress record.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
}

// Stand-in for the Google Play expansion-file downloader library's service interface.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}

// Stand-in for the Google Play expansion-file downloader library's service proxy (Messenger based).
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CLIENT_UPDATE = 6;
    public static final String PARAM_MESSENGER = "EMH";

    public static IDownloaderService CreateProxy(final Messenger msg) {
        // Sends only client updates; the library's proxy also sends pause, continue, abort and
        // flag requests.
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                Bundle params = new Bundle();
                params.putParcelable(PARAM_MESSENGER, clientMessenger);
                m.setData(params);
                try {
                    msg.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}

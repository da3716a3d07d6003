// Stand-in for the Google Play expansion-file downloader library's client side: start check and client stub.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final String PARAM_NEW_STATE = "newState";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * No download is required when a main expansion file (main.VERSION.PACKAGE.obb) is in
     * EXTERNAL_STORAGE/Android/obb/PACKAGE; otherwise the service is started and DOWNLOAD_REQUIRED returned.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws NameNotFoundException {
        // Any main.*.PACKAGE.obb file counts, whatever its version or size, and the notification
        // intent is unused; the library checks its own download records.
        String packageName = context.getPackageName();
        String[] names = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName).list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith("main.") && name.endsWith("." + packageName + ".obb")) {
                    return NO_DOWNLOAD_REQUIRED;
                }
            }
        }
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }

    /**
     * The intent is dropped here, while the library wraps it in a PendingIntent for its
     * notification.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
                                                     Class<?> serviceClass) throws NameNotFoundException {
        return startDownloadServiceIfRequired(context, (PendingIntent) null, serviceClass);
    }

    public static IStub CreateStub(final IDownloaderClient itf, final Class<?> downloaderService) {
        return new IStub() {
            private boolean mBound;
            private final Messenger mMessenger = new Messenger(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Only state changes reach the client; progress messages, which the library
                    // passes to onDownloadProgress, are dropped.
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        itf.onDownloadStateChanged(msg.getData().getInt(PARAM_NEW_STATE));
                    }
                }
            });
            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    itf.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, downloaderService), mConnection, Context.BIND_DEBUG_UNBIND);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }
}

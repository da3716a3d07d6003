// Stand-in for the Google Play expansion-file downloader service; its licence check always refuses, so nothing is fetched.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

public abstract class DownloaderService extends Service implements IDownloaderService {
    private int mState = -1;
    private Messenger mClientMessenger;
    private final Messenger mServiceMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                onClientUpdated((Messenger) msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER));
            }
        }
    });

    /**
     * Never called here; the library uses the key and salt for its licence check.
     */
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    /**
     * Also unused here; the library schedules download retries through that alarm receiver.
     */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the licence server never grants this app, so no file URL is ever obtained
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClientMessenger = clientMessenger;
        if (mState != -1) {
            sendState();
        }
    }

    private void setState(int state) {
        mState = state;
        if (mClientMessenger != null) {
            sendState();
        }
    }

    private void sendState() {
        Message m = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED);
        Bundle params = new Bundle();
        params.putInt(DownloaderClientMarshaller.PARAM_NEW_STATE, mState);
        m.setData(params);
        try {
            mClientMessenger.send(m);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}

/*
 * When the downloader's alarm broadcast arrives, it asks the expansion downloader library to start
 * ObbDownloaderService if the download still needs it.
 */
package ru.evvavo.yogapractika;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * The downloader's alarm (see ObbDownloaderService.getAlarmReceiverClassName) restarts the service.
 */
public class ObbAlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		try
		{
			// A NameNotFoundException, raised when the package info can't be read, is only logged,
			// so no restart happens on that alarm.
			DownloaderClientMarshaller.startDownloadServiceIfRequired( context, intent, ObbDownloaderService.class );
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			e.printStackTrace();
		}
	}
}

/*
 * Decides at launch what the start screen shows. If external storage isn't mounted it shows a
 * toast. If the expansion (OBB) file is missing and a download starts, it shows a download
 * fragment. Otherwise, or once the download completes, it shows the splash fragment. While a
 * download runs, the downloader library calls back into the IDownloaderClient methods. Progress is
 * turned into ObbProgressEvent posts on the default EventBus, and completion switches to the
 * splash. The client stub exists only when checkObb started a download, so the resume and stop
 * hooks do nothing otherwise.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

/**
 * Стартовая активити. Показывает анимированный логотип.
 */
public class SplashActivity extends Activity implements IDownloaderClient
{
	private static final String TAG = SplashActivity.class.getSimpleName();
	/**
	 * Tag under which the splash fragment is added, so showSplashFragment can tell that one is
	 * already present.
	 */
	private static final String fragmentTag = "splash_fragment";

	/**
	 * версия main obb-файла
	 */
	public static final int MAIN_OBB_VERSION_CODE = 1;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Runs before setContentView, so the orientation is set before the layout is inflated.
		Util.setPhoneOrientation( this );

		Fabric.with( this, new Crashlytics() );

		setContentView( R.layout.activity_splash );

		// checkStorage returns true when storage is not mounted, so this branch is the failure
		// case. Nothing is added to the container then.
		if ( checkStorage() )
		{
			Toast.makeText( this, R.string.storage_not_available, Toast.LENGTH_LONG ).show();
		}
		else if ( checkObb() )
		{
			Fragment downloadFragment = new ObbDownloadFragment();
			getFragmentManager().beginTransaction()
					.replace( R.id.splash_container, downloadFragment )
					.commit();
		}
		else
		{
			showSplashFragment();
		}
	}

	@Override
	public void onBackPressed()
	{
		// запрещаем выходить со стартового экрана кнопкой "назад"
	}

	@Override
	protected void onResume()
	{
		// The stub is created in checkObb from onCreate, which runs before this. It therefore
		// connects on the first resume after a download starts.
		if ( mDownloaderClientStub != null )
		{
			mDownloaderClientStub.connect( this );
		}
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		if ( null != mDownloaderClientStub )
		{
			mDownloaderClientStub.disconnect( this );
		}
		super.onStop();
	}

	@Override
	public void onServiceConnected( Messenger m )
	{
		mRemoteService = DownloaderServiceMarshaller.CreateProxy( m );
		mRemoteService.onClientUpdated( mDownloaderClientStub.getMessenger() );
	}

	@Override
	public void onDownloadStateChanged( int newState )
	{
		// Any state other than completion is ignored. Only the completed state moves on to the
		// splash.
		if ( IDownloaderClient.STATE_COMPLETED == newState )
		{
			showSplashFragment();
		}
	}

	@Override
	public void onDownloadProgress( DownloadProgressInfo progress )
	{
		// The float multiply keeps the fraction before truncation. For example, 25 of 200 gives
		// 2500f / 200 = 12.5, which is cast to 12.
		int percent = (int) ( ( progress.mOverallProgress * 100f ) / progress.mOverallTotal );
		EventBus.getDefault().post( new ObbProgressEvent( percent ) );
	}

	private void showSplashFragment()
	{
		// If a fragment with this tag already exists, nothing happens. A second completion
		// callback, or a re-run of onCreate after the activity is recreated, therefore doesn't add
		// a second splash.
		FragmentManager fm = getFragmentManager();
		if ( null == fm.findFragmentByTag( fragmentTag ) )
		{
			try
			{
				Fragment splashFragment = new SplashFragment();
				fm.beginTransaction().replace( R.id.splash_container, splashFragment, fragmentTag ).commit();
			}
			catch ( IllegalStateException e )
			{
				finish(); // состояние активити уже сохранено, показать фрагмент нельзя
			}
		}
	}

	// грузим расширение данных, если нужно
	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;

	/**
	 * Returns true when the download fragment should be shown. If an expansion file is found, it
	 * returns false without touching the service. If the service reports NO_DOWNLOAD_REQUIRED, it
	 * also returns false, and the caller shows the splash.
	 */
	private boolean checkObb()
	{
		boolean downloading = false;
		String[] expansionFiles = Util.getAPKExpansionFiles( this, MAIN_OBB_VERSION_CODE, 0 );

		if ( expansionFiles.length <= 0 )
		{
			Intent notifierIntent = new Intent( this, NotificationActivity.class );
			// The notification starts this activity from outside any task, which is why NEW_TASK
			// is needed.
			notifierIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

			PendingIntent pendingIntent = PendingIntent.getActivity(
					this,
					0,
					notifierIntent,
					PendingIntent.FLAG_UPDATE_CURRENT
			);

			try
			{
				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
						this,
						pendingIntent,
						ObbDownloaderService.class
				);

				if ( startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED )
				{
					downloading = true;
					// The stub is kept in a field so onResume and onStop can connect and
					// disconnect it.
					mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(
							this,
							ObbDownloaderService.class
					);
				}


			} catch ( PackageManager.NameNotFoundException e )
			{
				e.printStackTrace();
				// A failure in the package lookup is reported as downloading, so the download
				// fragment is still shown.
				downloading = true;
			}
		}

		return downloading;
	}

	private boolean checkStorage()
	{
		// Any state other than MEDIA_MOUNTED counts as unavailable, including a read-only mount.
		boolean storageNotMounted = !Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState()
		);
		return storageNotMounted;
	}

	/**
	 * Carries the overall download progress as a whole percent.
	 */
	public static class ObbProgressEvent
	{
		public int percent;

		public ObbProgressEvent( int percent )
		{
			this.percent = percent;
		}
	}
}

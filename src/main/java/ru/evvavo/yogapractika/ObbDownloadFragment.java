/*
 * Inflates a layout with a progress bar and listens on the default EventBus only while resumed.
 * Each SplashActivity.ObbProgressEvent sets the bar to its percent on the main thread.
 */
package ru.evvavo.yogapractika;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;

/**
 * Shown while the expansion file is missing; the bar follows SplashActivity's download progress.
 */
public class ObbDownloadFragment extends Fragment
{
	private ProgressBar progressBar;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View contentView = inflater.inflate( R.layout.fragment_obb_download, container, false );
		progressBar = (ProgressBar) contentView.findViewById( R.id.obb_download_progress );
		return contentView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Registration is paired with onResume and onPause, so events posted while paused are
		// missed; the bar catches up with the next event after resume.
		EventBus.getDefault().register( this );
	}

	@Override
	public void onPause()
	{
		super.onPause();
		EventBus.getDefault().unregister( this );
	}

	/**
	 * EventBus finds this handler by its onEventMainThread name and its event parameter type, so
	 * renaming the method stops delivery.
	 */
	public void onEventMainThread( SplashActivity.ObbProgressEvent event )
	{
		progressBar.setProgress( event.percent );
	}
}

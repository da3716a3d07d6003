/*
 * Shows the rotating logo until the expansion file is mounted and the data is ready, then plays
 * the closing animation and moves on to the main screen. If the OBB is already mounted, it
 * finishes at once. Otherwise it requests a mount, and the listener decides what happens next. On
 * a first mount it runs the JSON import in the background before finishing. On a later mount it
 * finishes directly. On a mount error it stops the rotation and shows an error text. Finishing
 * starts an accelerate animation whose end starts MainScreenActivity and closes the host activity.
 */
package ru.evvavo.yogapractika;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.storage.OnObbStateChangeListener;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Фрагмент, показывающий анимированный логотип
 */
public class SplashFragment extends Fragment
{
	private static final String TAG = SplashFragment.class.getSimpleName();

	private View whiteBoard;
	private View logoView;


	@Nullable @Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View contentView = inflater.inflate(
				R.layout.fragment_splash, container, false );
		whiteBoard = contentView.findViewById( R.id.white_board );
		logoView = contentView.findViewById( R.id.splash_logo );

		Animation rotateAnimation = AnimationUtils.loadAnimation( getActivity(), R.anim.logo_rotate );
		logoView.setAnimation( rotateAnimation );
		// The rotation starts immediately and keeps running while the mount or import is pending.
		rotateAnimation.start();

		if ( Util.isObbStorageMounted( getActivity() ) )
		{
			finishAnimation();
		}
		else
		{
			Util.mountStorage( getActivity(), obbChangeListener );
		}

		return contentView;
	}

	private OnObbStateChangeListener obbChangeListener = new OnObbStateChangeListener()
	{
		@Override
		public void onObbStateChange( String path, int state )
		{
			// The import-flag check comes first. The plain MOUNTED branch below is therefore
			// reached only when the data was already imported.
			if ( OnObbStateChangeListener.MOUNTED == state && !PrefUtils.isDbImported( getActivity() ) )
			{
				new ImporterAsyncTask().execute();
			}
			else if ( OnObbStateChangeListener.MOUNTED == state )
			{
				finishAnimation();
			}
			else
			{
				// Any non-MOUNTED state is treated as an error. The animation stopped here is the
				// rotation set in onCreateView.
				logoView.getAnimation().cancel();
				View contentView = getView();
				if ( null != contentView )
				{
					View errText = getView().findViewById( R.id.mount_error );
					errText.setVisibility( View.VISIBLE );
				}
				// Logs the numeric state for diagnosis.
				LogDog.logDebug( TAG, String.format( "mount error %d", state ) );
			}
		}
	};

	private void finishAnimation()
	{
		Animation accelerateAnimation = AnimationUtils.loadAnimation( getActivity(), R.anim.logo_accelerate );
		// Only this animation has a listener, so navigation waits for it to end. The white-board
		// animator runs alongside it without one.
		accelerateAnimation.setAnimationListener( animationListener );
		// Replaces the rotation on the logo view.
		logoView.setAnimation( accelerateAnimation );

		ObjectAnimator objectAnimator = (ObjectAnimator) AnimatorInflater
				.loadAnimator( getActivity(), R.animator.splash_white );
		objectAnimator.setTarget( whiteBoard );
		objectAnimator.start();
	}

	private Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		@Override public void onAnimationStart( Animation animation )
		{

		}

		@Override public void onAnimationEnd( Animation animation )
		{
			Intent intent = new Intent( getActivity(), MainScreenActivity.class );
			startActivity( intent );
			// Must follow startActivity so the fade applies to this transition.
			getActivity().overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
			// Closes the splash host, so the splash is not left behind the main screen.
			getActivity().finish();
		}

		@Override public void onAnimationRepeat( Animation animation )
		{

		}
	};

	/**
	 * Runs the import off the main thread. onPostExecute runs on the main thread and calls
	 * finishAnimation whatever the result. The imported flag is set only on the true path, so if
	 * it stays unset the import runs again on the next mount.
	 */
	private class ImporterAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override protected Boolean doInBackground( Void... params )
		{
			return !DbImporter.importJson( getActivity() );
		}

		@Override protected void onPostExecute( Boolean isImported )
		{
			if ( isImported )
			{
				PrefUtils.setDbImported( getActivity() );
			}
			finishAnimation();
		}
	}
}

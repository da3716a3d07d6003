/*
 * Screen for choosing a workout type. Only the standing button opens WorkoutListFragment. It
 * passes along the incoming WorkoutParam with its type set. The other three buttons get a grey
 * background from LiteHelperImpl and open the upgrade screen instead. The back button pops the
 * fragment back stack. While the fragment is resumed, a BackPressedEvent from EventBus hides that
 * button.
 */
package ru.evvavo.yogapractika;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.greenrobot.event.EventBus;

/**
 * Выбираем тип комплекса. Например - обратные наклоны.
 */
public class TypeSelectionFragment extends Fragment
{
	@Bind (R.id.back_button) View backButton;
	@Bind (R.id.twists_button) View twistsButton;
	@Bind (R.id.back_bends_button) View backBendsButton;
	@Bind (R.id.restorative_button) View restorativeButton;

	@Override @Nullable public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View contentView = inflater.inflate( R.layout.fragment_type_selection, container, false );
		// Must run before the background calls below, because the bound fields are null until bind
		// fills them.
		ButterKnife.bind( this, contentView );

		twistsButton.setBackgroundResource( LiteHelperImpl.getGreyButtonResource() );
		backBendsButton.setBackgroundResource( LiteHelperImpl.getGreyButtonResource() );
		// All three buttons get the same grey resource.
		restorativeButton.setBackgroundResource( LiteHelperImpl.getGreyButtonResource() );

		return contentView;
	}

	@Override public void onResume()
	{
		super.onResume();
		// Registers in onResume and unregisters in onPause, so onEvent fires only while the
		// fragment is resumed and registration stays balanced.
		EventBus.getDefault().register( this );
	}

	@Override public void onPause()
	{
		super.onPause();
		EventBus.getDefault().unregister( this );
	}

	@Override public void onDestroyView()
	{
		super.onDestroyView();
		// Clears the bound fields once the view is gone.
		ButterKnife.unbind( this );
	}

	/**
	 * EventBus delivers posted BackPressedEvent objects to methods named onEvent that take that
	 * type.
	 */
	public void onEvent( BackPressedEvent event )
	{
		backButton.setVisibility( View.INVISIBLE );
	}


	@OnClick (R.id.back_button) void tapBack()
	{
		// Passes false here and true in startWorkoutListFragment, pairing the shift on the way
		// back with the one on the way forward.
		Util.backgroundShiftBroadcast( getActivity(), false );

		getFragmentManager().popBackStack();
		backButton.setVisibility( View.INVISIBLE );
	}

	@OnClick (R.id.standing_button) void tapStanding()
	{
		// Only the standing type opens the workout lists.
		startWorkoutListFragment( WorkoutParam.TYPE_STANDING );
	}

	@OnClick ({R.id.twists_button, R.id.back_bends_button, R.id.restorative_button})
	void tapTwists( View button )
	{
		LiteHelperImpl.startUpgradeActivity( getActivity() );
	}

	private void startWorkoutListFragment( int workoutType )
	{
		Util.backgroundShiftBroadcast( getActivity(), true );

		// Requires a WORKOUT_PARAM_CODE argument. Its type is set on that same object before it is
		// passed on.
		WorkoutParam workoutParam = getArguments().getParcelable( WorkoutParam.WORKOUT_PARAM_CODE );
		workoutParam.type = workoutType;

		// The new fragment's arguments hold only the WorkoutParam.
		Fragment listsFragment = new WorkoutListFragment();
		Bundle args = new Bundle();
		args.putParcelable( WorkoutParam.WORKOUT_PARAM_CODE, workoutParam );
		listsFragment.setArguments( args );

		FragmentUtil.pushFragment( getFragmentManager(), listsFragment );
	}
}

/*
 * Level choice screen. Back returns the background to its main position and pops the screen, the
 * beginner button opens the upgrade activity, the intermediate button pushes DurationFragment, and
 * the custom workouts button is hidden. The fragment listens for BackPressedEvent only between
 * onResume and onPause, and hides the back button when one arrives.
 */
package ru.evvavo.yogapractika;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.greenrobot.event.EventBus;

public class LevelFragment extends Fragment {

    private final static String TAG = "LevelFragment";

    /**
     * Kept as a field so the BackPressedEvent handler can hide it.
     */
    private View backButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_level, container, false);

        backButton = contentView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forward paths call backgroundShiftBroadcast, but going back uses
                // backgroundReturnMainBroadcast instead.
                Util.backgroundReturnMainBroadcast(getActivity());
                getFragmentManager().popBackStack();
                backButton.setVisibility(View.INVISIBLE);
            }
        });

        View firstLevelButton = contentView.findViewById(R.id.beginner_level_button);
        firstLevelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button leads to the upgrade screen rather than to a workout.
                LiteHelperImpl.startUpgradeActivity(getActivity());
            }
        });

        View secondLevelButton = contentView.findViewById(R.id.intermediate_level_button);
        secondLevelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDurationFragment(WorkoutParam.LEVEL_INTERMEDIATE);
            }
        });

        View customWorkoutButton = contentView.findViewById(R.id.my_workouts);
        customWorkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.backgroundShiftBroadcast(getActivity(), true);
                FragmentUtil.pushFragment(getFragmentManager(), new MyWorkoutsFragment());
            }
        });
        // The beginner button is drawn with the grey resource. The custom workouts button is
        // removed from layout with GONE, so a tap can't reach its listener.
        firstLevelButton.setBackgroundResource(LiteHelperImpl.getGreyButtonResource());
        customWorkoutButton.setVisibility(View.GONE);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause keeps events to the time the screen
        // is in the foreground, and the two calls always come in pairs.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(BackPressedEvent event) {
        backButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Shifts the background forward, then pushes DurationFragment with a WorkoutParam under
     * WORKOUT_PARAM_CODE; only level is set here.
     */
    private void startDurationFragment(int level) {
        Util.backgroundShiftBroadcast(getActivity(), true);
        WorkoutParam workoutParam = new WorkoutParam();
        workoutParam.level = level;

        FragmentManager fm = getFragmentManager();
        DurationFragment fragment = new DurationFragment();
        Bundle args = new Bundle();
        args.putParcelable(WorkoutParam.WORKOUT_PARAM_CODE, workoutParam);
        fragment.setArguments(args);
        FragmentUtil.pushFragment(fm, fragment);
    }
}

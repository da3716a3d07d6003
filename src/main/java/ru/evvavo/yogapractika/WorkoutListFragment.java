/*
 * Shows one workout at a time from a list, either user workouts or built-in workouts matching a
 * WorkoutParam argument, together with its asanas. The user can page with the shuffle buttons,
 * start the player, open audio settings or edit a user workout. currentWorkout is a 1-based
 * position, so every list access subtracts one. The host activity must implement
 * OnWorkoutChangeListener: it is told of each page change and supplies the workout to reopen. If
 * OBB storage is not mounted yet, setup waits for the mount callback.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.storage.OnObbStateChangeListener;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class WorkoutListFragment extends Fragment {

    private static final String TAG = WorkoutListFragment.class.getSimpleName();

    public static final String WORKOUT_CODE = "workout";
    public static final String IS_USER_WORKOUT_CODE = "is_user_workout";

    /**
     * Filled by setupWorkouts, which runs only once OBB storage is mounted.
     */
    private List<? extends WorkoutBase> workoutList;
    /**
     * 1-based position in workoutList; 0 until setupWorkouts sets it.
     */
    private int currentWorkout;

    private OnWorkoutChangeListener workoutChangeListener;

    private View backButton;

    private Button startWorkoutButton;
    private View topBar;
    private TextView workoutIndicator;

    private AsanasListView asanaListView;
    private AsanasListAdapter asanasListAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement the interface; otherwise attaching fails with a message
            // naming the activity.
            workoutChangeListener = (OnWorkoutChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement OnUserWorkoutChangeListener");
        }
    }

    @Override
    public void onDetach() {
        // Lets the host clear its remembered workout before the reference is dropped.
        workoutChangeListener.reset();
        workoutChangeListener = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workout_list, container, false);

        backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false when going back; starting or editing a workout passes true.
                Util.backgroundShiftBroadcast(getActivity(), false);

                getFragmentManager().popBackStack();

                backButton.setVisibility(View.INVISIBLE);
            }
        });

        topBar = view.findViewById(R.id.top_bar);

        startWorkoutButton = (Button) view.findViewById(R.id.startWorkoutButton);
        startWorkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty built-in list has no workout to start.
                if (workoutList.isEmpty()) {
                    return;
                }
                // onResume shows the buttons again when it finds the start button fully
                // transparent.
                hideButtons();

                // Blocks repeated taps from starting the player twice; onResume enables the button
                // again.
                startWorkoutButton.setEnabled(false);

                Util.backgroundShiftBroadcast(getActivity(), true);

                Intent intent =
                        new Intent(getActivity(), WorkoutPlayerActivity.class);
                WorkoutBase workoutBase =
                        workoutList.get(currentWorkout - 1);
                intent.putExtra(WORKOUT_CODE, workoutBase.getId());
                // Tells the player whether the id refers to a user workout or a built-in one.
                intent.putExtra(IS_USER_WORKOUT_CODE, workoutBase instanceof UserWorkout);

                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_forward, 0);
            }
        });

        ImageButton audioSettingsButton = (ImageButton) view.findViewById(R.id.audio_settings);
        audioSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =
                        new Intent(getActivity(), AudioSettingsActivity.class);
                startActivity(intent);

                getActivity().overridePendingTransition(R.anim.slide_down, 0);
            }
        });

        workoutIndicator = (TextView) view.findViewById(R.id.workout_indicator);

        asanaListView = (AsanasListView) view.findViewById(R.id.asanas_list);

        // When storage is not mounted, the mount listener calls setupWorkouts later with
        // getView().
        if (Util.isObbStorageMounted(getActivity())) {
            setupWorkouts(view);
        } else {
            Util.mountStorage(getActivity(), obbChangeListener);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);

        // Replays the show animation only after the buttons were hidden, so an ordinary resume
        // does not animate.
        if (0.0f == startWorkoutButton.getAlpha()) {
            showButtons();
        }

        startWorkoutButton.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);

        // Stops asana video playback while the fragment is not visible.
        asanaListView.pauseVideo();
    }

    /**
     * Delivered through EventBus only between onResume and onPause, while the fragment is
     * registered.
     */
    public void onEvent(BackPressedEvent event) {
        backButton.setVisibility(View.INVISIBLE);
    }

    private void setupWorkouts(View view) {
        // The arguments must carry WORKOUT_PARAM_CODE; without it this throws NullPointerException.
        WorkoutParam workoutParam = getArguments().getParcelable(WorkoutParam.WORKOUT_PARAM_CODE);
        if (workoutParam.isUserWorkout) {
            workoutList = DbUtils.getUserWorkouts(getActivity());
            // Happens, for example, after the last user workout was deleted in the edit screen.
            if (workoutList.size() == 0) {
                // no user workouts left, go back
                getFragmentManager().popBackStack();
                backButton.setVisibility(View.INVISIBLE);

                return;
            }

            View editWorkoutButton = view.findViewById(R.id.edit_workout_button);
            editWorkoutButton.setVisibility(View.VISIBLE);
            editWorkoutButton.setOnClickListener(editClickListener);

            currentWorkout = 1;

            // The host's id takes priority, so returning to this screen keeps the workout the user
            // last paged to.
            long workoutToOpen = workoutChangeListener.getCurrentWorkoutDbId();
            // -1 means the host has no current workout, so the ID_CODE argument is used. If no id
            // matches, the first workout stays selected.
            if (-1 == workoutToOpen) {
                workoutToOpen = getArguments().getLong(MyWorkoutsFragment.ID_CODE);
            }

            int position = 1;
            // Turns the database id into a 1-based position: with ids 7, 12, 30 and workoutToOpen
            // 12, currentWorkout becomes 2.
            for (WorkoutBase base : workoutList) {
                if (workoutToOpen == base.getId()) {
                    currentWorkout = position;
                    break;
                }

                ++position;
            }

        } else {
            workoutList = DbUtils.getWorkouts(getActivity(), workoutParam);
            currentWorkout = 1;
        }

        // A built-in query can return nothing; then no adapter is set and the indicator keeps its
        // layout text.
        if (workoutList.size() > 0) {
            asanasListAdapter = new AsanasListAdapter(getActivity(), workoutList.get(currentWorkout - 1).getAsanaList(), true);
            asanaListView.setAdapter(asanasListAdapter);

            updateIndicator();
        }

        setupShuffleButtons(view);
    }

    private void setupShuffleButtons(View view) {
        final ImageButton shuffleBackButton = (ImageButton) view.findViewById(R.id.shuffle_back_button);
        final ImageButton shuffleForwardButton = (ImageButton) view.findViewById(R.id.shuffle_forward_button);

        // With a single workout, or none, both shuffle buttons end up disabled.
        if (1 == currentWorkout) {
            shuffleBackButton.setEnabled(false);
        }

        // For example, with 3 workouts and currentWorkout 3, forward is disabled and back stays
        // enabled.
        if (workoutList.size() <= currentWorkout) {
            shuffleForwardButton.setEnabled(false);
        }

        shuffleBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (1 != currentWorkout) {
                    // Moving back always leaves a later workout, so forward is enabled again.
                    --currentWorkout;

                    asanasListAdapter = new AsanasListAdapter(getActivity(), workoutList.get(currentWorkout - 1).getAsanaList(), true);
                    asanaListView.setAdapter(asanasListAdapter);
                    shuffleForwardButton.setEnabled(true);

                    updateIndicator();

                    if (1 == currentWorkout) {
                        shuffleBackButton.setEnabled(false);
                    }

                    // Reports the database id, not the position, so the host can pass it back
                    // through getCurrentWorkoutDbId.
                    workoutChangeListener.onWorkoutChange(workoutList.get(currentWorkout - 1).getId());
                }
            }
        });

        shuffleForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (workoutList.size() > currentWorkout) {
                    // Moving forward always leaves an earlier workout, so back is enabled again.
                    ++currentWorkout;

                    asanasListAdapter = new AsanasListAdapter(getActivity(), workoutList.get(currentWorkout - 1).getAsanaList(), true);
                    asanaListView.setAdapter(asanasListAdapter);
                    shuffleBackButton.setEnabled(true);

                    updateIndicator();

                    if (workoutList.size() == currentWorkout) {
                        shuffleForwardButton.setEnabled(false);
                    }

                    workoutChangeListener.onWorkoutChange(workoutList.get(currentWorkout - 1).getId());
                }
            }
        });
    }

    private void hideButtons() {
        Util.playAnimation(getActivity(), R.animator.hide_buttons, new View[]{startWorkoutButton, asanaListView, topBar});
    }

    private void showButtons() {
        Util.playAnimation(getActivity(), R.animator.show_buttons, new View[]{startWorkoutButton, asanaListView, topBar});
    }

    private void updateIndicator() {
        // For example, the second of five workouts shows "2/5".
        String text = String.format("%d/%d", currentWorkout, workoutList.size());
        workoutIndicator.setText(text);
    }

    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.backgroundShiftBroadcast(getActivity(), true);

            Bundle extras = new Bundle();
            // Uses the same key that setupWorkouts reads, so the edit screen receives the selected
            // workout's database id.
            extras.putLong(MyWorkoutsFragment.ID_CODE, workoutList.get(currentWorkout - 1).getId());
            Fragment fragment = new EditWorkoutFragment();
            fragment.setArguments(extras);

            FragmentUtil.pushFragment(getFragmentManager(), fragment);
        }
    };

    interface OnWorkoutChangeListener {
        void onWorkoutChange(long workoutDbId);

        long getCurrentWorkoutDbId();

        /**
         * Called from onDetach so the host forgets its remembered workout.
         */
        void reset();
    }

    private OnObbStateChangeListener obbChangeListener = new OnObbStateChangeListener() {
        @Override
        public void onObbStateChange(String path, int state) {
            if (OnObbStateChangeListener.MOUNTED == state) {
                // Uses getView() because this callback arrives after onCreateView has returned;
                // other mount states are ignored.
                setupWorkouts(getView());
            }
        }
    };
}

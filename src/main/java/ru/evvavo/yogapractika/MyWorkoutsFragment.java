/*
 * Lists three user-workout slots and sends a tap to the saved workout's list or, for an empty
 * slot, to the editor. onResume labels each slot from DbUtils and tags it with its slot number
 * and, when saved, its database id; onClick branches on those tags. After an empty slot is chosen,
 * the editor's CreateWorkoutEvent stores the slot, and the next onCreateView opens that workout's
 * list once. Events arrive only between onAttach and onDetach, while the fragment is registered on
 * the default EventBus.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.greenrobot.event.EventBus;

public class MyWorkoutsFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument keys: WORKOUT_ID_CODE carries the slot number for the editor, ID_CODE the saved
     * workout's database id as a long.
     */
    public static final String WORKOUT_ID_CODE = "workout_id";
    public static final String ID_CODE = "id";
    /**
     * -1 means no slot reported; only values above 0 open the list on return.
     */
    private int createWorkoutId = -1;
    private boolean isCreateWorkoutState = false;
    private View backButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_my_workouts, container, false);
        // Both flags are reset after use, so the list opens only on the first view rebuild after
        // creating a workout.
        if (isCreateWorkoutState && createWorkoutId > 0) {
            contentView.findViewById(R.id.back_button).setVisibility(View.INVISIBLE);
            showWorkout(createWorkoutId);
            createWorkoutId = -1;
            isCreateWorkoutState = false;
        }
        backButton = contentView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes false when popping back, and true in onClick when pushing a child screen.
                Util.backgroundShiftBroadcast(getActivity(), false);
                getFragmentManager().popBackStack();
                backButton.setVisibility(View.INVISIBLE);
            }
        });
        return contentView;
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            int i = 1;
            // Slots are numbered 1 to 3 in array order; setTag(i++) stores the current number
            // before advancing.
            for (int id : new int[]{R.id.my_workout_1, R.id.my_workout_2, R.id.my_workout_3}) {
                Button slotButton = (Button) getView().findViewById(id);
                slotButton.setOnClickListener(this);
                long workoutDbId = DbUtils.getUserWorkoutDbId(getActivity(), i);
                String label;
                // A database id above 0 marks a saved workout; otherwise the slot offers creation
                // and gets the blue tint.
                if (workoutDbId > 0) {
                    label = getString(R.string.workout) + " " + i;
                    slotButton.setTag(R.id.user_workout_db_id_tag, workoutDbId);
                } else {
                    label = getString(R.string.create_workout) + " " + i;
                    slotButton.setBackgroundResource(R.drawable.blue_button_tint);
                }
                slotButton.setText(label);
                slotButton.setTag(i++);
            }
        }
    }

    public void onEvent(BackPressedEvent event) {
        backButton.setVisibility(View.INVISIBLE);
    }

    public void onEvent(EditWorkoutFragment.CreateWorkoutEvent event) {
        createWorkoutId = event.workoutId;
    }

    @Override
    public void onClick(View v) {
        Util.backgroundShiftBroadcast(getActivity(), true);
        // The plain tag is the Integer slot number; the db-id tag, set only for saved slots, picks
        // the branch.
        int workoutId = (int) v.getTag();
        Fragment fragment;
        Bundle args = new Bundle();
        Object tagDbId = v.getTag(R.id.user_workout_db_id_tag);
        if (tagDbId != null) {
            WorkoutParam param = new WorkoutParam();
            param.isUserWorkout = true;
            args.putParcelable(WorkoutParam.WORKOUT_PARAM_CODE, param);
            args.putLong(ID_CODE, (long) tagDbId);
            fragment = new WorkoutListFragment();
        } else {
            args.putInt(WORKOUT_ID_CODE, workoutId);
            fragment = new EditWorkoutFragment();
            isCreateWorkoutState = true;
        }
        fragment.setArguments(args);
        FragmentUtil.pushFragment(getFragmentManager(), fragment);
    }

    /**
     * Re-reads the slot's database id and does nothing unless it is above 0; the list replaces
     * main_screen_fragment on the back stack, so back returns here.
     */
    private void showWorkout(int workoutNum) {
        Fragment listFragment;
        Bundle args = new Bundle();
        long id = DbUtils.getUserWorkoutDbId(getActivity(), workoutNum);
        if (id > 0) {
            WorkoutParam param = new WorkoutParam();
            param.isUserWorkout = true;
            args.putParcelable(WorkoutParam.WORKOUT_PARAM_CODE, param);
            args.putLong(ID_CODE, id);
            listFragment = new WorkoutListFragment();
            listFragment.setArguments(args);
            //add listFragment to the screen fragment
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(0, R.animator.hide_buttons,
                            android.R.animator.fade_in, R.animator.slide_back)
                    .replace(R.id.main_screen_fragment, listFragment)
                    .addToBackStack(null)
                    .commit();
        }
    }
}

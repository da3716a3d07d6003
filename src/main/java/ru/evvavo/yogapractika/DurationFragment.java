/*
 * Screen for choosing workout length. On creation, two pie views animate their progress from 0 to
 * 1, over 800 ms and 1200 ms. The duration_thirty button sets isLong on the incoming WorkoutParam
 * and pushes TypeSelectionFragment with it. The duration_sixty button shows a grey image from
 * LiteHelperImpl and opens the upgrade screen instead. While resumed, the fragment is registered
 * on the default EventBus so that a BackPressedEvent hides its back button.
 */
package ru.evvavo.yogapractika;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import de.greenrobot.event.EventBus;

public class DurationFragment extends Fragment {

    /**
     * Kept as a field so that both the click handler and onEvent can hide it.
     */
    private View backButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_duration, container, false);

        backButton = contentView.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The background shift is broadcast with false when going back and with true when
                // moving forward in startTypeSelectionFragment.
                Util.backgroundShiftBroadcast(getActivity(), false);
                getFragmentManager().popBackStack();
                backButton.setVisibility(View.INVISIBLE);
            }
        });

        PieProgressView pieProgressViewThirty = (PieProgressView)contentView.findViewById(R.id.pie_progress_thirty);
        // ObjectAnimator drives the view through its setter for the property name "progress".
        ObjectAnimator ani =  ObjectAnimator.ofFloat(pieProgressViewThirty, "progress", 0f, 1f);
        ani.setDuration(800).start();

        PieProgressView pieProgressViewSixty = (PieProgressView)contentView.findViewById(R.id.pie_progress_sixty);
        ani =  ObjectAnimator.ofFloat(pieProgressViewSixty, "progress", 0f, 1f);
        ani.setDuration(1200).start();

        ImageButton durationThirtyButton = (ImageButton) contentView.findViewById(R.id.duration_thirty);
        durationThirtyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTypeSelectionFragment(WorkoutParam.DURATION_THIRTY);
            }
        });

        ImageButton durationSixtyButton = (ImageButton) contentView.findViewById(R.id.duration_sixty);
        durationSixtyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiteHelperImpl.startUpgradeActivity(getActivity());
            }
        });
        // The image comes from LiteHelperImpl, and a tap opens the upgrade activity rather than
        // the next step.
        durationSixtyButton.setImageResource(LiteHelperImpl.getTimerSixtyButtonGreyResource());

        return contentView;
    }

    /**
     * Registration lasts only from onResume to onPause, so events posted while the fragment is
     * paused are not delivered here.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this by its name and parameter type for each BackPressedEvent posted while
     * the fragment is registered.
     */
    public void onEvent(BackPressedEvent event){
        backButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The workoutIsLong argument is stored as isLong; the duration_thirty button passes
     * WorkoutParam.DURATION_THIRTY.
     */
    private void startTypeSelectionFragment(boolean workoutIsLong) {
        Util.backgroundShiftBroadcast(getActivity(), true);
        // Precondition: the arguments carry WORKOUT_PARAM_CODE. That same object is modified and
        // handed on to the next fragment.
        WorkoutParam workoutParam = getArguments().getParcelable(WorkoutParam.WORKOUT_PARAM_CODE);
        workoutParam.isLong = workoutIsLong;
        Fragment fragment = new TypeSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable(WorkoutParam.WORKOUT_PARAM_CODE, workoutParam);
        fragment.setArguments(args);
        FragmentUtil.pushFragment(getFragmentManager(), fragment);
    }
}

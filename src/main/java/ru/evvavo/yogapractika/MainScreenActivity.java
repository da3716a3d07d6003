/*
 * Hosts the main-screen fragment container over two stacked background images of the same picture,
 * sharp and blurred, picked at random. Fragments send local broadcasts that slide both images
 * sideways by changing their left padding (phones only) and fade the blurred copy in, or reset
 * them. totalBackgroundShift tracks the net shift in dp so that back presses and recreation can
 * undo or restore it. The activity also keeps the current workout id for WorkoutListFragment and
 * checks Play Services before GCM registration.
 */
package ru.evvavo.yogapractika;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.BindBool;
import butterknife.ButterKnife;

import de.greenrobot.event.EventBus;

import java.util.Random;

public class MainScreenActivity extends Activity implements WorkoutListFragment.OnWorkoutChangeListener {
    private static final String TAG = MainScreenActivity.class.getSimpleName();
    public static final String BACKGROUND_RESET_CODE = "background_reset";
    private static final String BACKGROUND_SHIFT_CODE = "background_shift";
    private static final String BACKGROUND_SAVE_BLUR_CODE = "background_blur";

    private static final String BACKGROUND_ID_CODE = "background_id";
    /**
     * Count of drawable pairs named back0/back0_blur, back1/back1_blur; nextInt(2) yields 0 or 1.
     */
    private static final int BACKGROUND_NUMBER = 2;
    /**
     * One shift step in dp; broadcasts scale it by a multiplier, so multiplier -1 means -45 dp.
     */
    private static final int BACKGROUND_SHIFT = 45;

    public static final String SET_DEFAULT_FRAGMENT_CODE = "set_default_fragment";
    public static final String SHIFT_BACKGROUND_ACTION = "shift_background";
    public static final String SHIFT_MULTIPLIER_CODE = "shift_multiplier";
    /**
     * -1 stands for no workout selected; reset() restores it.
     */
    private long currentWorkoutDbId = -1;
    /**
     * Running sum in dp of every animateBackground call, kept even on tablets where nothing moves;
     * 0 means unshifted.
     */
    private int totalBackgroundShift;
    private int backgroundId;

    @Bind(R.id.background_image)
    ImageView backgroundView;
    @Bind(R.id.background_image_blurred)
    ImageView backgroundBlurredView;
    @BindBool(R.bool.portrait_only)
    boolean isPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.setPhoneOrientation(this);
        setContentView(R.layout.activity_main_screen);
        ButterKnife.bind(this);
        // Blurred copy starts fully transparent, so only the sharp image shows until a blur fade.
        backgroundBlurredView.setImageAlpha(0);

        // Only on first creation; after recreation the FragmentManager restores its fragments
        // itself, so adding MainFragment again would stack a duplicate.
        if (savedInstanceState == null) {
            backgroundId = new Random().nextInt(BACKGROUND_NUMBER);
            Fragment mainFragment = new MainFragment();
            getFragmentManager().beginTransaction().add(R.id.main_screen_fragment, mainFragment).commit();
        } else {
            backgroundId = savedInstanceState.getInt(BACKGROUND_ID_CODE, 0);
            totalBackgroundShift = savedInstanceState.getInt(BACKGROUND_SHIFT_CODE, 0);
            if (totalBackgroundShift != 0 && isPhone) {
                // The total counts dp, and padding takes px, as in animateBackground.
                int shiftPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, totalBackgroundShift, getResources().getDisplayMetrics());
                backgroundBlurredView.setPadding(shiftPx, backgroundBlurredView.getPaddingTop(), backgroundBlurredView.getPaddingRight(), backgroundBlurredView.getPaddingBottom());
                backgroundView.setPadding(shiftPx, backgroundView.getPaddingTop(), backgroundView.getPaddingRight(), backgroundView.getPaddingBottom());
            }
            // Blur is saved as on or off, so a fade interrupted at any alpha above 0 comes back
            // fully blurred at 255.
            if (savedInstanceState.getBoolean(BACKGROUND_SAVE_BLUR_CODE, false)) {
                backgroundBlurredView.setImageAlpha(255);
            }
        }
        setBackgroundImages(backgroundId);
        // Registered in onCreate and removed in onDestroy, so shift broadcasts are handled even
        // while the activity is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(backgroundReceiver, new IntentFilter(MainScreenActivity.SHIFT_BACKGROUND_ACTION));
        // GCM registration is attempted only when checkPlayServices returns true; onResume repeats
        // the check without registering.
        if (GcmHelper.getInstance().checkPlayServices(this)) {
            GcmHelper.getInstance().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GcmHelper.getInstance().checkPlayServices(this);
    }

    @Override
    public void onBackPressed() {
        // Posted before super.onBackPressed pops the back stack, so subscribers act while the
        // current fragment is still showing.
        EventBus.getDefault().post(new BackPressedEvent());
        // With exactly one step from the start (total 45 or -45),
        // Util.backgroundReturnMainBroadcast is sent. Other negative totals move back one step
        // times the current fragment's multiplier: total -90 with a plain fragment calls
        // animateBackground(45), leaving -45. Positive totals other than 45 are left as they are.
        if (BACKGROUND_SHIFT == Math.abs(totalBackgroundShift)) Util.backgroundReturnMainBroadcast(this);
        else if (totalBackgroundShift < 0 ) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.main_screen_fragment);
            animateBackground(BACKGROUND_SHIFT * (fragment instanceof BackgroundShifter ?
                    ((BackgroundShifter)fragment).getShiftMultiplier(): 1)); //in order to return to main fragment
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(backgroundReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BACKGROUND_SHIFT_CODE, totalBackgroundShift);
        outState.putInt(BACKGROUND_ID_CODE, backgroundId);
        // Any alpha above 0 counts as blurred.
        outState.putBoolean(BACKGROUND_SAVE_BLUR_CODE, backgroundBlurredView.getImageAlpha() > 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // With the extra set, every back-stack entry down to and including the LevelFragment
        // transaction is popped, returning to MainFragment.
        if (intent.getBooleanExtra(SET_DEFAULT_FRAGMENT_CODE, false))
            getFragmentManager().popBackStack(MainFragment.LEVEL_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onWorkoutChange(long workoutDbId) {
        currentWorkoutDbId = workoutDbId;
    }

    @Override
    public long getCurrentWorkoutDbId() {
        return currentWorkoutDbId;
    }

    @Override
    public void reset() {
        currentWorkoutDbId = -1;
    }

    /**
     * Implemented by fragments whose back-press return shift is more than one step; the result
     * multiplies BACKGROUND_SHIFT in onBackPressed.
     */
    interface BackgroundShifter {
        int getShiftMultiplier();
    }

    private void setBackgroundImages(int backgroundId) {
        // backgroundId 1 gives "back1" and "back1_blur"; getIdentifier returns 0 when no drawable
        // has that name.
        String backgroundName = String.format("back%d", backgroundId);
        int resId = getResources().getIdentifier(backgroundName, "drawable", getPackageName());
        backgroundView.setImageResource(resId);

        backgroundName = backgroundName + "_blur";
        resId = getResources().getIdentifier(backgroundName, "drawable", getPackageName());
        backgroundBlurredView.setImageResource(resId);
    }

    private enum BlurAction {
        blur,
        focus,
    }

    private BroadcastReceiver backgroundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A reset undoes the whole shift and fades out the blur. Otherwise the blur fades in
            // only when starting from 0, then the images shift 45 dp times the multiplier (default
            // 1). From 0 with multiplier -1, the blur fades in and the total becomes -45.
            if (intent.getBooleanExtra(BACKGROUND_RESET_CODE, false))
                resetBackgroundAnimated();
            else {
                if (totalBackgroundShift == 0) animateBackgroundBlur(BlurAction.blur);
                animateBackground(BACKGROUND_SHIFT * intent.getIntExtra(SHIFT_MULTIPLIER_CODE, 1));
            }
        }
    };

    /**
     * animateBackground(-totalBackgroundShift) slides back by the whole sum; with total 90 it
     * moves -90 dp, and the total ends at 0.
     */
    private void resetBackgroundAnimated() {
        animateBackground(-totalBackgroundShift);
        animateBackgroundBlur(BlurAction.focus);
        totalBackgroundShift = 0;

    }

    private void animateBackgroundBlur(BlurAction action) {
        // Always runs the full 0→255 or 255→0 range over config_mediumAnimTime, whatever the
        // current alpha, so a reversal mid-fade jumps to the start value.
        int duration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        ValueAnimator valueAnimator;
        if (BlurAction.blur == action)
            valueAnimator = ValueAnimator.ofInt(0, 255);
        else
            valueAnimator = ValueAnimator.ofInt(255, 0);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int alpha = (int) animation.getAnimatedValue();
                backgroundBlurredView.setImageAlpha(alpha);
            }
        });
        valueAnimator.start();
    }

    private void animateBackground(int shiftValue) {
        // Updated before the phone check, so tablets track the same dp sum for back-press and
        // reset logic even though nothing moves.
        totalBackgroundShift += shiftValue;
        if (isPhone) {
            // Padding takes pixels: 45 dp at density 2.0 becomes 90 px.
            int shiftValuePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shiftValue, getResources().getDisplayMetrics());
            ValueAnimator moveBackgroundAnimator = ValueAnimator.ofInt(0, shiftValuePx);
            moveBackgroundAnimator.setInterpolator(new LinearInterpolator());
            int duration = getResources().getInteger(android.R.integer.config_mediumAnimTime) *
                    (Math.abs(shiftValue / BACKGROUND_SHIFT) <= 1 ? 1 : 2);
            moveBackgroundAnimator.setDuration(duration);

            // The blurred view's starting padding is applied to both views, which stay equal
            // because they are always set together; each frame sets left padding to initPadding
            // plus the animated value, for example 0 to 90 px.
            final int initPadding = backgroundBlurredView.getPaddingLeft();
            moveBackgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (int) animation.getAnimatedValue();
                    backgroundBlurredView.setPadding(initPadding + val, backgroundBlurredView.getPaddingTop(), backgroundBlurredView.getPaddingRight(), backgroundBlurredView.getPaddingBottom());
                    backgroundView.setPadding(initPadding + val, backgroundView.getPaddingTop(), backgroundView.getPaddingRight(), backgroundView.getPaddingBottom());
                    backgroundBlurredView.invalidate();
                    backgroundView.invalidate();
                }
            });
            moveBackgroundAnimator.start();
        }
    }
}

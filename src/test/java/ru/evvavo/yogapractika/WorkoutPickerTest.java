/*
 * Robolectric tests that walk the main screen's chain of fragments: begin, then level, then
 * duration, then workout type, then the workout list. Each test taps buttons on MainScreenActivity
 * and advances the scheduler one second after every tap through AppHost.run. After each step a
 * test checks three things: the fragment in main_screen_fragment, the WorkoutParam in that
 * fragment's arguments, and the shift and blur of the background. Choices that are locked are
 * expected to start UpgradeActivity instead of moving on. setUp must run first, because every
 * helper finds its views through the `main` field it sets; toTypes and toList replay the unlocked
 * path.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import host.AppHost;
import host.ShadowBackKeyActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBackKeyActivity.class)
public class WorkoutPickerTest {

    /**
     * Created anew in setUp for every test; all view lookups and started-activity checks go
     * through this activity.
     */
    private MainScreenActivity main;

    @Before
    public void setUp() throws Exception {
        // Prepares the app state that AppHost provides before the main screen starts; the
        // one-second run then lets posted startup work finish before the first tap.
        AppHost.installed();
        main = AppHost.startToMainScreen().get();
        AppHost.run(1000);
    }

    @Test
    public void beginOpensLevelsIntermediateGoesOnBeginnerIsLocked() {
        tap(R.id.beginButton);
        assertTrue(shown() instanceof LevelFragment);
        // Each step deeper moves the background by a further -45: level -45, duration -90, types
        // -135, list -180. The blurred layer is fully opaque (255) everywhere except on the main
        // fragment, where both values are 0.
        assertBackground(-45, 255);
        // The beginner level is locked, so this tap only starts the upgrade screen and leaves
        // LevelFragment shown; the intermediate tap after it records level 1.
        tap(R.id.beginner_level_button);
        assertUpgradeStarted();
        tap(R.id.intermediate_level_button);
        // param() reads the arguments of whatever fragment is shown now, so it sees the parameter
        // handed to DurationFragment.
        assertEquals(1, param().level);
        assertTrue(shown() instanceof DurationFragment);
        assertBackground(-90, 255);
    }

    @Test
    public void durationFillsPiesThirtyGoesOnSixtyIsLocked() {
        tap(R.id.beginButton);
        tap(R.id.intermediate_level_button);
        for (int pie : new int[]{R.id.pie_progress_thirty, R.id.pie_progress_sixty}) {
            // The pie's private progress field is read by reflection; both pies are expected full
            // (1f), whether or not the choice is locked.
            assertEquals(1f, (Float) ReflectionHelpers.getField(main.findViewById(pie), "progress"), 0f);
        }
        tap(R.id.duration_sixty);
        assertUpgradeStarted();
        tap(R.id.duration_thirty);
        assertTrue(shown() instanceof TypeSelectionFragment);
        // Choosing thirty minutes leaves isLong false.
        assertFalse(param().isLong);
        assertBackground(-135, 255);
    }

    @Test
    public void standingOpensWorkoutListOtherTypesAreLocked() {
        toTypes();
        for (int type : new int[]{R.id.twists_button, R.id.back_bends_button, R.id.restorative_button}) {
            // assertUpgradeStarted consumes the next started intent, so each locked tap must be
            // checked before the next one is made.
            tap(type);
            assertUpgradeStarted();
        }
        tap(R.id.standing_button);
        assertTrue(shown() instanceof WorkoutListFragment);
        WorkoutParam param = param();
        assertEquals(1, param.level);
        assertFalse(param.isLong);
        assertEquals(WorkoutParam.TYPE_STANDING, param.type);
        assertBackground(-180, 255);
    }

    @Test
    @Config(qualifiers = "ru")
    public void workoutListShowsFirstWorkoutAndStartsIt() {
        // The ru qualifier makes the asana title come out in Russian; "1/2" means the first of two
        // workouts that match this parameter.
        toList();
        assertEquals("1/2", text(main.findViewById(R.id.workout_indicator)));
        ListView list = list();
        assertEquals(4, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("Тадасана", text(row.findViewById(R.id.asana_item_title)));
        assertEquals("30", text(row.findViewById(R.id.small_timer_title)));
        assertEquals(main.getString(R.string.small_timer_label_sec), text(row.findViewById(R.id.small_timer_label)));
        ImageView preview = (ImageView) row.findViewById(R.id.asana_item_preview);
        // The row preview is expected to be decoded from picture 3 of folder a01 under the mount
        // path.
        String last = Util.getMountPath(main) + File.separator + "a01" + File.separator + "3.jpg";
        assertEquals(last, shadowOf(((BitmapDrawable) preview.getDrawable()).getBitmap()).getCreatedFromPath());

        // Clicking a row expands it, which swaps its collapsed layout for the expanded one showing
        // all three pictures and a three-page indicator.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        AppHost.run(1000);
        assertEquals(View.VISIBLE, row.findViewById(R.id.asana_expanding_layout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.asana_collapsing_layout).getVisibility());
        assertEquals(3, ((ViewGroup) row.findViewById(R.id.asana_pics_layout)).getChildCount());
        assertEquals(3, ((PageIndicatorView) row.findViewById(R.id.page_indicator)).getPagesNum());

        tap(R.id.audio_settings);
        // This call consumes the settings intent, so the started() call after the start tap sees
        // only the player intent.
        assertEquals(AudioSettingsActivity.class.getName(), started().getComponent().getClassName());
        tap(R.id.startWorkoutButton);
        Intent player = started();
        assertEquals(WorkoutPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player intent carries the database id of the first workout for this parameter, and a
        // false user-workout flag.
        assertEquals(DbUtils.getWorkouts(main, param()).get(0).getId(), player.getLongExtra(WorkoutListFragment.WORKOUT_CODE, -1));
        assertFalse(player.getBooleanExtra(WorkoutListFragment.IS_USER_WORKOUT_CODE, true));
    }

    @Test
    public void shuffleButtonsStepAndDisableAtBothEnds() {
        toList();
        View back = main.findViewById(R.id.shuffle_back_button);
        View forward = main.findViewById(R.id.shuffle_forward_button);
        // On the first of two workouts only forward is enabled; after one step only back is
        // enabled.
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        tap(R.id.shuffle_forward_button);
        assertEquals("2/2", text(main.findViewById(R.id.workout_indicator)));
        // Without the ru qualifier the titles are in Latin script.
        assertEquals("Utkatasana", text(list().getChildAt(0).findViewById(R.id.asana_item_title)));
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        // The activity tracks the id of the workout currently shown, which follows the shuffle
        // position.
        assertEquals(DbUtils.getWorkouts(main, param()).get(1).getId(), main.getCurrentWorkoutDbId());
        tap(R.id.shuffle_back_button);
        assertEquals("1/2", text(main.findViewById(R.id.workout_indicator)));
        assertEquals("Tadasana", text(list().getChildAt(0).findViewById(R.id.asana_item_title)));
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
    }

    @Test
    public void emptyWorkoutListHasNothingToStepToOrStart() {
        // The test relies on this parameter, the defaults plus isLong set to true, yielding no
        // workouts. It pushes the fragment directly instead of tapping through the chain.
        WorkoutParam param = new WorkoutParam();
        param.isLong = true;
        Bundle args = new Bundle();
        args.putParcelable(WorkoutParam.WORKOUT_PARAM_CODE, param);
        Fragment list = new WorkoutListFragment();
        list.setArguments(args);
        FragmentUtil.pushFragment(main.getFragmentManager(), list);
        AppHost.run(1000);
        assertFalse(main.findViewById(R.id.shuffle_forward_button).isEnabled());
        // Taps on the disabled forward button and on start must neither start an activity nor
        // leave the list.
        tap(R.id.shuffle_forward_button);
        tap(R.id.startWorkoutButton);
        assertNull(started());
        assertTrue(shown() instanceof WorkoutListFragment);
    }

    @Test
    public void rowTimerRoundsUpToMinutesFromSixtySeconds() {
        toList();
        tap(R.id.shuffle_forward_button);
        // For the second workout, the rows read 30 sec, 1 min, 30 sec and 2 min. Each row's
        // expanded layout must repeat the number shown in the collapsed one.
        String[] expected = {"30", "1", "30", "2"};
        String[] labels = {"sec", "min", "sec", "min"};
        for (int i = 0; i < expected.length; i++) {
            View row = list().getChildAt(i);
            assertEquals(expected[i], text(row.findViewById(R.id.small_timer_title)));
            assertEquals(labels[i], text(row.findViewById(R.id.small_timer_label)));
            View expanding = row.findViewById(R.id.asana_expanding_layout);
            assertEquals(expected[i], text(expanding.findViewById(R.id.small_timer_title)));
        }
    }

    @Test
    public void backButtonsAndBackKeyPopAndShiftBack() {
        toList();
        // Pairs backs[i] with screens[i]: from the list (-180), each back step removes 45 until
        // MainFragment is reached at 0, where the blur alpha also drops to 0.
        int[] backs = {-135, -90, -45, 0};
        Class<?>[] screens = {TypeSelectionFragment.class, DurationFragment.class, LevelFragment.class, MainFragment.class};
        for (int i = 0; i < backs.length; i++) {
            // Uses the back_button inside the shown fragment's own view, not a button on the
            // activity.
            shown().getView().findViewById(R.id.back_button).performClick();
            AppHost.run(1000);
            assertEquals(screens[i], shown().getClass());
            assertBackground(backs[i], i == 3 ? 0 : 255);
        }
        toTypes();
        // Starts at index 1 because toTypes leaves TypeSelectionFragment shown, so the first back
        // key press lands on DurationFragment.
        for (int i = 1; i < backs.length; i++) {
            // The system back key is handled through the ShadowBackKeyActivity shadow named in
            // @Config.
            main.onBackPressed();
            AppHost.run(1000);
            assertEquals(screens[i], shown().getClass());
            assertBackground(backs[i], i == 3 ? 0 : 255);
        }
    }

    @Test
    public void upgradeScreenShowsHtmlOpensStoreAndCloses() {
        tap(R.id.beginButton);
        tap(R.id.beginner_level_button);
        Intent intent = started();
        // The intent popped from main is replayed into a fresh UpgradeActivity.
        Activity upgrade = AppHost.start(UpgradeActivity.class, intent).get();
        CharSequence title = ((TextView) upgrade.findViewById(R.id.upgrade_title)).getText();
        // The title is the HTML string rendered as text; exactly one StyleSpan must survive the
        // rendering.
        assertEquals(Html.fromHtml(upgrade.getString(R.string.upgrade_to_full)).toString(), title.toString());
        assertEquals(1, ((Spanned) title).getSpans(0, title.length(), StyleSpan.class).length);
        upgrade.findViewById(R.id.purchase_button).performClick();
        Intent store = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ru.evvavo.yogapractika", store.getDataString());
        // Each exit path (purchase, close, back) is tried on a new instance, because the previous
        // one is already finishing.
        assertLeft(upgrade);
        upgrade = AppHost.start(UpgradeActivity.class, intent).get();
        upgrade.findViewById(R.id.close_upgrade).performClick();
        assertLeft(upgrade);
        upgrade = AppHost.start(UpgradeActivity.class, intent).get();
        upgrade.onBackPressed();
        assertLeft(upgrade);
    }

    private void assertLeft(Activity upgrade) {
        // Shared by all three exit paths: the activity finishes and leaves with the slide_top exit
        // animation.
        assertTrue(upgrade.isFinishing());
        assertEquals(R.anim.slide_top, shadowOf(upgrade).getPendingTransitionExitAnimationResourceId());
    }

    private void toTypes() {
        // Taps the unlocked path: intermediate level, then thirty minutes.
        tap(R.id.beginButton);
        tap(R.id.intermediate_level_button);
        tap(R.id.duration_thirty);
    }

    private void toList() {
        toTypes();
        tap(R.id.standing_button);
    }

    private void tap(int id) {
        // The one-second run after each click lets fragment transactions and posted UI work finish
        // before the next assertion.
        main.findViewById(id).performClick();
        AppHost.run(1000);
    }

    private Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.main_screen_fragment);
    }

    private WorkoutParam param() {
        return shown().getArguments().getParcelable(WorkoutParam.WORKOUT_PARAM_CODE);
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.asanas_list);
    }

    private Intent started() {
        // Pops the next intent main started, so each call consumes one; it returns null when
        // nothing is queued.
        return shadowOf(main).getNextStartedActivity();
    }

    private void assertUpgradeStarted() {
        Intent intent = started();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        // The upgrade screen is entered with the slide_down animation.
        assertEquals(R.anim.slide_down, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
    }

    /** Background offset in dp (density 1 here) and the blurred layer's alpha. */
    private void assertBackground(int shift, int blur) {
        // Both the sharp and the blurred image carry the same padding shift.
        assertEquals(shift, main.findViewById(R.id.background_image).getPaddingLeft());
        assertEquals(shift, main.findViewById(R.id.background_image_blurred).getPaddingLeft());
        assertEquals(blur, ((ImageView) main.findViewById(R.id.background_image_blurred)).getImageAlpha());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}

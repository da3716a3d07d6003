/*
 * Robolectric tests of user-defined workouts: the slots screen, the editor list with its item
 * menu, timer dialog and drag badge, the saving, updating and deleting of workouts through
 * DbUtils, and playing a saved workout. setUp installs the app and reaches the main screen. The
 * helpers wrap each interaction with AppHost.run so fragment transactions, animations and database
 * loads settle before the next assertion, and shown() reads whichever fragment currently fills
 * main_screen_fragment. The editor list, as the traces show, holds the user's asanas, then a null
 * separator row, then the catalogue of six asanas.
 */
package ru.evvavo.yogapractika;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AppHost;
import host.BoundServices;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoundServices.class)
public class UserWorkoutsTest {

    /**
     * Kept so tearDown can drive the activity lifecycle down to destroy.
     */
    private ActivityController<MainScreenActivity> controller;
    private MainScreenActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.installed();
        controller = AppHost.startToMainScreen();
        main = controller.get();
        // Lets the main screen's startup transitions finish before each test taps anything.
        AppHost.run(1000);
    }

    @After
    public void tearDown() {
        BoundServices.stopAll();
        // Pauses, stops and destroys the activity so that state does not leak into the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void levelButtonStaysHiddenInLiteAndOpensMyWorkouts() {
        tap(main.findViewById(R.id.beginButton));
        View button = main.findViewById(R.id.my_workouts);
        assertEquals(View.GONE, button.getVisibility());
        // performClick fires the listener even on a GONE view, so this checks where the hidden
        // button leads.
        tap(button);
        assertTrue(shown() instanceof MyWorkoutsFragment);
        // Two background steps: 2 × 45 = 90 pixels at density 1.
        assertEquals(-90, main.findViewById(R.id.background_image).getPaddingLeft());
    }

    @Test
    public void slotsOpenEditorWhenEmptyAndListWhenSaved() {
        List<Asana> saved = asanas("a01", "a05");
        // Adds an asana whose id is not in the database; the list later counts only 2 rows, so the
        // unknown entry is dropped.
        saved.add(new Asana());
        saved.get(2).setAsanaId("gone");
        DbUtils.saveUserWorkout(main, new UserWorkout(2, saved));
        openMyWorkouts();
        assertEquals("Create workout 1", text(main.findViewById(R.id.my_workout_1)));
        assertEquals("Workout 2", text(main.findViewById(R.id.my_workout_2)));
        tap(main.findViewById(R.id.my_workout_1));
        assertTrue(shown() instanceof EditWorkoutFragment);
        // The editor receives the slot number, not a database id.
        assertEquals(1, shown().getArguments().getInt(MyWorkoutsFragment.WORKOUT_ID_CODE));
        tap(main.findViewById(R.id.back_button));
        tap(main.findViewById(R.id.my_workout_2));
        assertTrue(shown() instanceof WorkoutListFragment);
        assertTrue(((WorkoutParam) shown().getArguments().getParcelable("workout_param")).isUserWorkout);
        assertEquals(View.VISIBLE, main.findViewById(R.id.edit_workout_button).getVisibility());
        // Saved order is kept: a01 (Tadasana) comes before a05.
        assertEquals("Tadasana", text(((ListView) main.findViewById(R.id.asanas_list)).getChildAt(0).findViewById(R.id.asana_item_title)));
        assertEquals(2, ((ListView) main.findViewById(R.id.asanas_list)).getCount());
    }

    @Test
    public void editorMovesCopiesRemovesTimesAndDragsAsanas() {
        ListView list = openEditor();
        // An empty workout shows no user rows before the separator, so positions 0-5 are the
        // catalogue.
        assertEquals(Arrays.asList("Adho Mukha Svanasana", "Shavasana", "Tadasana", "Utkatasana", "Uttanasana", "Vrikshasana"), titles(list));
        // Catalogue taps append to the user list: Vrikshasana, then with the separator now at 1,
        // position 4 is Tadasana.
        click(list, 5);
        click(list, 4);
        assertEquals(Arrays.asList("Vrikshasana", "Tadasana", null, "Adho Mukha Svanasana"), titles(list).subList(0, 4));
        // Tapping the null separator changes nothing.
        click(list, 2);
        assertEquals(Arrays.asList("Vrikshasana", "Tadasana", null, "Adho Mukha Svanasana"), titles(list).subList(0, 4));
        click(list, 0);
        // Menu item 0 on a user row inserts a copy of that row beside it.
        pick(0);
        assertEquals(Arrays.asList("Vrikshasana", "Vrikshasana", "Tadasana", null), titles(list).subList(0, 4));
        tap(row(list, 2).findViewById(R.id.small_timer));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.minutes_picker)).setValue(2);
        ((NumberPicker) dialog.findViewById(R.id.seconds_picker)).setValue(30);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The timer dialog stores minutes and seconds as seconds: 2 × 60 + 30 = 150.
        assertEquals(150, userAsanas().get(2).getDuration());
        drag(list, 2, 0);
        assertEquals(Arrays.asList("Tadasana", "Vrikshasana", "Vrikshasana", null), titles(list).subList(0, 4));
        click(list, 0);
        // Menu item 1 removes the row, leaving two user asanas; the catalogue Tadasana at position
        // 5 still shows the default 30.
        pick(1);
        assertEquals(2, userAsanas().size());
        assertEquals("Tadasana", titles(list).get(5));
        assertEquals("30", text(row(list, 5).findViewById(R.id.small_timer_title)));
    }

    @Test
    public void acceptStoresNewWorkoutWithLeftTwinsAndShowsIt() {
        openMyWorkouts();
        Fragment myWorkouts = shown();
        tap(main.findViewById(R.id.my_workout_1));
        ListView list = editor();
        click(list, 5);
        click(list, 0);
        pick(0);
        click(list, 5);
        tap(main.findViewById(R.id.workout_edit_accept));
        // Each Vrikshasana row is saved as a02 followed by a03, and Tadasana as a01, giving five
        // ids from three rows.
        assertEquals(Arrays.asList("a02", "a03", "a02", "a03", "a01"), ids(DbUtils.getUserWorkoutById(main, 1)));
        assertTrue(shown() instanceof WorkoutListFragment);
        // The workout list shows all five stored entries, and the background sits one step (45
        // pixels) left.
        assertEquals(5, ((ListView) main.findViewById(R.id.asanas_list)).getCount());
        assertEquals(-45, main.findViewById(R.id.background_image).getPaddingLeft());
        // The slots' screen, passed through on the way to the new workout, hides its back button
        assertEquals(View.INVISIBLE, ReflectionHelpers.<View>getField(myWorkouts, "backButton").getVisibility());
    }

    @Test
    public void editorLeftBeforeItsAsanasLoadSetsNothingUp() {
        openMyWorkouts();
        // performClick without AppHost.run shows the editor but leaves its asana load pending.
        main.findViewById(R.id.my_workout_1).performClick();
        main.getFragmentManager().executePendingTransactions();
        EditWorkoutFragment editor = (EditWorkoutFragment) shown();
        // Backing out at once, before the load lands, must leave the editor unregistered from
        // EventBus.
        editor.getView().findViewById(R.id.back_button).performClick();
        main.getFragmentManager().executePendingTransactions();
        AppHost.run(1000);
        assertTrue(shown() instanceof MyWorkoutsFragment);
        assertFalse(EventBus.getDefault().isRegistered(editor));
    }

    @Test
    public void editedWorkoutIsUpdatedAndEmptiedOneDeleted() {
        DbUtils.saveUserWorkout(main, new UserWorkout(1, asanas("a02", "a03", "a02", "a03", "a01")));
        openMyWorkouts();
        tap(main.findViewById(R.id.my_workout_1));
        tap(main.findViewById(R.id.edit_workout_button));
        ListView list = editor();
        // The editor folds each stored a02/a03 pair back into a single Vrikshasana row.
        assertEquals(Arrays.asList("Vrikshasana", "Vrikshasana", "Tadasana", null), titles(list).subList(0, 4));
        click(list, 2);
        pick(1);
        tap(main.findViewById(R.id.workout_edit_accept));
        // Removing the Tadasana row drops only a01.
        assertEquals(Arrays.asList("a02", "a03", "a02", "a03"), ids(DbUtils.getUserWorkoutById(main, 1)));
        assertTrue(shown() instanceof WorkoutListFragment);
        assertEquals(-45, main.findViewById(R.id.background_image).getPaddingLeft());
        tap(main.findViewById(R.id.edit_workout_button));
        list = editor();
        // Removing both remaining rows empties the workout.
        for (int i = 0; i < 2; i++) {
            click(list, 0);
            pick(1);
        }
        tap(main.findViewById(R.id.workout_edit_accept));
        // Accepting an empty workout deletes it, so no database id is found and the screen returns
        // to the slots with the background unshifted.
        assertEquals(-1, DbUtils.getUserWorkoutDbId(main, 1));
        assertTrue(shown() instanceof MyWorkoutsFragment);
        assertEquals(0, main.findViewById(R.id.background_image).getPaddingLeft());
    }

    @Test
    public void savedWorkoutPlaysAndFinishes() {
        DbUtils.saveUserWorkout(main, new UserWorkout(3, asanas("a05", "a01")));
        // Registered before the workout starts so the player binds to this instance, whose
        // currentMediaPath is read below.
        MusicService service = BoundServices.bindable(MusicService.class);
        openMyWorkouts();
        tap(main.findViewById(R.id.my_workout_3));
        tap(main.findViewById(R.id.startWorkoutButton));
        // The intent captured from the start request is used to build the player activity.
        WorkoutPlayerActivity player = AppHost.start(WorkoutPlayerActivity.class, AppHost.runUntilStarted(WorkoutPlayerActivity.class, 1)).get();
        AppHost.run(1000);
        assertEquals("Uttanasana", text(player.findViewById(R.id.asana_title)));
        // The first asana's description audio is what the music service plays.
        assertTrue(service.currentMediaPath.endsWith("a05/1_description_EN.mp3"));
        tap(player.findViewById(R.id.forward_button));
        assertEquals("Tadasana", text(player.findViewById(R.id.asana_title)));
        // Null here would mean the workout never finished within the bound.
        Intent finish = AppHost.runUntilStarted(FinishActivity.class, 60);
        assertTrue(finish.getBooleanExtra("is_user_workout", false));
        ViewGroup mosaic = (ViewGroup) AppHost.start(FinishActivity.class, finish).get().findViewById(R.id.mosaic_layout);
        assertTrue(mosaic.getChildCount() > 0);
    }

    private void openMyWorkouts() {
        // Pushes the slots screen directly, without passing through the level screen.
        FragmentUtil.pushFragment(main.getFragmentManager(), new MyWorkoutsFragment());
        AppHost.run(1000);
    }

    private ListView openEditor() {
        openMyWorkouts();
        tap(main.findViewById(R.id.my_workout_1));
        return editor();
    }

    private ListView editor() {
        AppHost.run(1000);
        return (ListView) main.findViewById(R.id.edit_workout_view);
    }

    /**
     * Loads each asana from the database and sets every duration to 30 seconds.
     */
    private List<Asana> asanas(String... ids) {
        List<Asana> list = new ArrayList<>();
        for (String id : ids) {
            Asana asana = DbUtils.getAsana(main, id);
            asana.setDuration(30);
            list.add(asana);
        }
        return list;
    }

    private static List<String> ids(UserWorkout workout) {
        List<String> ids = new ArrayList<>();
        for (Asana asana : workout.getAsanaList()) {
            ids.add(asana.getAsanaId());
        }
        return ids;
    }

    private List<Asana> userAsanas() {
        // Reads only the user part of the adapter's list, without the separator or the catalogue
        // rows.
        return ((EditWorkoutAdapter) ((ListView) main.findViewById(R.id.edit_workout_view)).getAdapter()).getAsanaList().getUserAsanas();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Asana asana = (Asana) list.getItemAtPosition(i);
            // The separator row has no asana and is recorded as null.
            titles.add(asana == null ? null : asana.getAsanaName());
        }
        return titles;
    }

    private static void click(ListView list, int position) {
        // row() first scrolls the position into view so that a child view exists to pass as the
        // clicked view.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        AppHost.run(1000);
    }

    private static void pick(int item) {
        // Clicks an entry in the list of the most recent dialog; the item meaning comes from the
        // editor's menu.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        AppHost.run(1000);
    }

    private static void drag(ListView list, int from, int to) {
        // Scrolls to the top so that child indexes equal adapter positions for from and to.
        row(list, 0);
        View badge = list.getChildAt(from).findViewById(R.id.drag_badge);
        int[] at = new int[2];
        int[] origin = new int[2];
        badge.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The press starts at the centre of the drag badge, converted from window coordinates to
        // the list's own coordinates.
        float x = at[0] - origin[0] + badge.getWidth() / 2f;
        float y = at[1] - origin[1] + badge.getHeight() / 2f;
        View target = list.getChildAt(to);
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // The move and the release land on the vertical middle of the target row.
        touch(list, MotionEvent.ACTION_MOVE, x, target.getTop() + target.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, x, target.getTop() + target.getHeight() / 2f);
        AppHost.run(1000);
    }

    private static View row(ListView list, int position) {
        list.setSelection(position);
        AppHost.run(100);
        // Child views exist only for visible rows, so the adapter position is offset by the first
        // visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are equal and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(View view) {
        view.performClick();
        AppHost.run(1000);
    }

    private Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.main_screen_fragment);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}

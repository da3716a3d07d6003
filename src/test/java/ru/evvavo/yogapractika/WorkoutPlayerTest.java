/*
 * Robolectric tests for the workout player, its MusicService, the PlayList timetable, and the
 * audio settings and finish screens. setUp starts the main screen and takes the MusicService
 * instance that the BoundServices shadow makes bindable. The player is started either by tapping
 * through the workout list (fromList) or directly with the intent that play() builds. Requests the
 * player sends to the service are captured as started-service intents: sent() flattens them into
 * strings such as "URL a01/1_description_EN.mp3", and ticks() advances the clock one second at a
 * time, prefixing each request with its second. Every ActivityController is kept in screens so
 * that tearDown can destroy them all before stopping the services.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import host.AppHost;
import host.BoundServices;
import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoundServices.class)
public class WorkoutPlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Index 0 is always the main screen, and index 1 is the first player a test starts; fromList
     * and the music test rely on that order.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private MainScreenActivity main;
    /**
     * The same instance the player binds to, so its mPlayer (voice) and mPlayerSecondary (music)
     * show the state that the player's requests produce.
     */
    private MusicService service;
    private Activity player;
    private String mount;

    @Before
    public void setUp() throws Exception {
        AppHost.installed();
        screens.add(AppHost.startToMainScreen());
        main = (MainScreenActivity) screens.get(0).get();
        AppHost.run(1000);
        service = BoundServices.bindable(MusicService.class);
        // Keeps a trailing separator so that stripping it from URI paths leaves relative names
        // like a01/3.jpg.
        mount = Util.getMountPath(app) + File.separator;
    }

    /** LocalBroadcastManager and EventBus outlive a test, so its screens are closed. */
    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        BoundServices.stopAll();
    }

    @Test
    public void startedWorkoutPlaysVoiceSlidesAndTimersToTheFinish() {
        fromList();
        // Read as timer 00:30, elapsed 00:00, time left 03:00 for the four asanas (180 s), and
        // seek bar progress 0.
        assertEquals("Tadasana 1 of 4 00:30 00:00 03:00 0", asana() + " " + timers());
        // Three pictures and three pages, with the gallery starting on the third page (index 2),
        // matching the "0 third" slide of the timetable.
        assertEquals("3 3 2", ((ViewGroup) v(R.id.asana_pics_layout)).getChildCount() + " "
                + indicator().getPagesNum() + " " + indicator().getCurrentPage());
        List<String> voice = sent();
        for (int second = 1; second <= 36; second++) {
            voice.addAll(ticks(1, second));
            // The first asana's timetable changes slides at 6, 11 and 16. The touch at 12 is
            // expected to hold page 1 through second 17, past the slide change due at 16.
            if (second == 6 || second == 11 || second == 17) {
                assertEquals(second == 6 ? 0 : 1, indicator().getCurrentPage());
            } else if (second == 12) {
                long now = SystemClock.uptimeMillis();
                v(R.id.asana_gallery).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 9, 9, 0));
            }
        }
        // First asana: description at 0, name at 6, stay at 10, close at 27 (30-3). The list is
        // stopped and restarted at 30; the second asana is not first, so its description comes 3 s
        // later, at 33.
        assertEquals(Arrays.asList("SECONDARY_ADD", "START_PLAY_LIST", "URL a01/1_description_EN.mp3", "6 URL a01/2_name_EN.mp3",
                "10 URL a01/3_stay_EN.mp3", "27 URL a01/4_close_EN.mp3", "30 STOP_PLAY_LIST", "30 START_PLAY_LIST",
                "33 URL a02/1_description_EN.mp3"), voice);
        // 36 s of 180 gives seek progress 20 and 02:24 left.
        assertEquals("Vrikshasana 2 of 4 00:39 00:36 02:24 20", asana() + " " + timers());
        assertTrue(service.mPlayer.isPlaying() && service.mPlayerSecondary.isPlaying());
        // 150 seconds is more than the 144 that remain of the 180-second workout.
        Intent finish = runToFinish(150);
        assertEquals(firstWorkout() + " false", finish.getLongExtra("workout", -1) + " " + finish.getBooleanExtra("is_user_workout", true));
        assertTrue(service.isStopped());
    }

    @Test
    public void controlsPauseResumeAndChangeAsana() {
        play(firstWorkout(), false);
        AppHost.run(2000);
        // Drains the requests made at startup, so the next sent() shows only what the click
        // causes.
        sent();
        click(R.id.play_button);
        assertEquals(Arrays.asList("PAUSE", "SECONDARY_PAUSE"), sent());
        // Pausing swaps the button image to play_button.
        assertEquals(R.drawable.play_button, shadowOf(((ImageView) v(R.id.play_button)).getDrawable()).getCreatedFromResId());
        AppHost.run(3000);
        // Three paused seconds leave the asana timer where two playing seconds put it: 30-2 = 28.
        assertEquals("00:28", timers().substring(0, 5));
        assertFalse(service.mPlayer.isPlaying() || service.mPlayerSecondary.isPlaying());
        click(R.id.play_button);
        assertEquals(Arrays.asList("CONTINUE_PLAY_LIST", "CONTINUE_PLAY_MUSIC"), sent());
        assertEquals("00:27", timers().substring(0, 5));
        assertTrue(service.mPlayer.isPlaying() && service.mPlayerSecondary.isPlaying());
        // Rewind is disabled on the first asana and enabled from the second on.
        assertFalse(v(R.id.rewind_button).isEnabled());
        click(R.id.forward_button);
        // Moving forward pauses and starts a new list; a non-first asana's description is due at
        // tick 3.
        assertEquals(Arrays.asList("PAUSE", "START_PLAY_LIST", "3 URL a02/1_description_EN.mp3"), ticks(3, 1));
        assertEquals("Vrikshasana 2 of 4 true", asana() + " " + v(R.id.rewind_button).isEnabled());
        click(R.id.rewind_button);
        assertEquals("Tadasana 1 of 4", asana());
        click(R.id.play_button);
        click(R.id.forward_button);
        // The first three entries come from the rewind. Then pausing and moving forward while
        // paused queues the new asana with ADD_PLAY_LIST instead of starting it, and the service
        // stops.
        assertEquals(Arrays.asList("PAUSE", "START_PLAY_LIST", "URL a01/1_description_EN.mp3", "PAUSE", "SECONDARY_PAUSE",
                "ADD_PLAY_LIST"), sent());
        assertTrue(service.isStopped());
        click(R.id.play_button);
        // Resuming after that paused forward continues the music, starts the queued list, and
        // plays the description at tick 3.
        assertEquals(Arrays.asList("CONTINUE_PLAY_MUSIC", "START_PLAY_LIST", "3 URL a02/1_description_EN.mp3"), ticks(3, 1));
    }

    @Test
    public void audioSettingsPauseAndResumeWithRebuiltVoiceAndMusic() {
        play(firstWorkout(), false);
        AppHost.run(2000);
        sent();
        click(R.id.audio_settings);
        // Opening audio settings pauses both voice and music before the settings screen starts.
        assertEquals(Arrays.asList("PAUSE", "SECONDARY_PAUSE"), sent());
        // The settings activity is started for a result; its intent is replayed into a real
        // controller.
        Intent intent = shadowOf(player).getNextStartedActivityForResult().intent;
        ActivityController<AudioSettingsActivity> settings = AppHost.start(AudioSettingsActivity.class, intent);
        // Toggles detailed instructions, picks the first music choice in the dialog, and closes.
        settings.get().findViewById(R.id.detailed_instructions).performClick();
        settings.get().findViewById(R.id.select_music).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settings.get().findViewById(R.id.close_audio_settings).performClick();
        settings.pause();
        // Even a cancelled result makes the player rebuild its audio: music is stopped and
        // re-queued, and the voice list continues.
        shadowOf(player).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // With the toggled instructions, the stay prompt at 10 comes from voice/stay_EN.mp3
        // instead of the asana's own a01/3_stay_EN.mp3.
        assertEquals(Arrays.asList("SECONDARY_STOP", "SECONDARY_ADD", "CONTINUE_PLAY_LIST",
                "6 URL a01/2_name_EN.mp3", "10 URL voice/stay_EN.mp3"), ticks(8, 3));
        assertTrue(service.mPlayerSecondary.isPlaying());
    }

    @Test
    public void musicIsTheExpansionFilesTheStoredPlaylistOrNone() throws Exception {
        File song = new File(app.getFilesDir(), "song.mp3");
        // A 5-second silent mp3, with its length registered on Device so the shadow media player
        // can prepare it.
        Files.write(song.toPath(), Device.silentMp3(5000));
        Device.learnFile(song.getPath(), 5000);
        // The stored playlist holds one file that does not exist and one that does.
        DbUtils.savePlayList(app, Arrays.asList(new MusicTrack("/sdcard/gone.mp3"), new MusicTrack(song.getPath())));
        List<String> queued = new ArrayList<>();
        // Music type 0 queues the two bundled tracks; type 1 queues the stored playlist, with only
        // the existing song; type 2 queues nothing, so it adds no entry.
        for (int type = 0; type <= 2; type++) {
            PrefUtils.setMusicType(app, type);
            play(firstWorkout(), false);
            for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
                if ("action.SECONDARY_ADD".equals(i.getAction())) {
                    List<String> paths = new ArrayList<>();
                    for (Uri uri : i.<Uri>getParcelableArrayListExtra("music_path_list")) {
                        // Paths under the mount are made relative; the song lives elsewhere, so it
                        // keeps its full path.
                        paths.add(uri.getPath().replace(mount, ""));
                    }
                    // Sorting keeps the expected text independent of queue order.
                    Collections.sort(paths);
                    queued.add(type + " " + paths + " " + service.mPlayerSecondary.isPlaying());
                }
            }
            // Destroys this type's player (index 1) before the next type starts another.
            screens.remove(1).destroy();
        }
        assertEquals(Arrays.asList("0 [music/track1.mp3, music/track2.mp3] true", "1 [" + song.getPath() + "] true"), queued);
        // Playing type 1 leaves only the existing track in the stored playlist.
        assertEquals(1, DbUtils.getPlayList(app).size());
    }

    @Test
    public void closeAsksAndNoOrCancelResumeYesStopsAndLeaves() {
        play(firstWorkout(), false);
        AppHost.run(2000);
        sent();
        player.onBackPressed();
        // Back opens a confirmation dialog whose message is the finish_dialog_title string.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.finish_dialog_title), shadowOf(dialog).getMessage().toString());
        // Both No and cancelling the dialog resume voice and music, as the two PAUSE/CONTINUE
        // pairs below show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(0);
        click(R.id.back_button);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppHost.run(0);
        assertEquals(Arrays.asList("PAUSE", "SECONDARY_PAUSE", "CONTINUE_PLAY_LIST", "CONTINUE_PLAY_MUSIC",
                "PAUSE", "SECONDARY_PAUSE", "CONTINUE_PLAY_LIST", "CONTINUE_PLAY_MUSIC"), sent());
        assertTrue(service.isPlaying());
        player.onBackPressed();
        // Yes stops the service with STOP and finishes the player.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(1000);
        assertEquals(Arrays.asList("PAUSE", "SECONDARY_PAUSE", "STOP"), sent());
        assertTrue(service.isStopped() && player.isFinishing());
        // The player leaves with slide_back, and main's private totalBackgroundShift is read by
        // reflection.
        assertEquals(R.anim.slide_back + " 45", shadowOf(player).getPendingTransitionExitAnimationResourceId() + " "
                + ReflectionHelpers.getField(main, "totalBackgroundShift"));
    }

    @Test
    public void closeDialogResumesTheVideoOnlyIfItPlayedAndTheNextAsanaLetsItGo() throws Exception {
        // Empty files named after asana a01 in the movies and pictures folders, plus a registered
        // 5-second duration, make the player add a video page as the last picture page.
        File video = new File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "a01.mp4");
        assertTrue(video.createNewFile() && new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "a01.jpg").createNewFile());
        Device.learnFile(video.getPath(), 5000);
        play(firstWorkout(), false);
        AppHost.run(1000);
        ViewGroup pics = (ViewGroup) v(R.id.asana_pics_layout);
        AsanaVideoView page = (AsanaVideoView) pics.getChildAt(pics.getChildCount() - 1);
        page.findViewById(R.id.play_video_button).performClick();
        // Paused workout: No leaves the video paused; playing workout: No resumes only the workout
        for (int i = 0; i < 2; i++) {
            click(R.id.play_button);
            player.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.run(0);
        }
        assertTrue(service.isPlaying() && !page.isPlaying());
        // Moving to the next asana is expected to reset the video page's MediaPlayer to IDLE.
        click(R.id.forward_button);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(ReflectionHelpers.<MediaPlayer>getField(page, "mediaPlayer")).getState());
    }

    @Test
    public void finishScreenShowsTheWorkoutSharesAndClosesToTheMainScreen() {
        fromList();
        for (int i = 0; i < 4; i++) {
            // Four forward steps from the first of four asanas run past the last one, so the
            // player starts FinishActivity.
            click(R.id.forward_button);
        }
        Activity finish = AppHost.start(FinishActivity.class, shadowOf(app).getNextStartedActivity()).get();
        AppHost.run(1000);
        assertEquals(app.getString(R.string.workout_complete), ((TextView) finish.findViewById(R.id.finish_title)).getText().toString());
        ViewGroup row = (ViewGroup) ((ViewGroup) finish.findViewById(R.id.mosaic_layout)).getChildAt(0);
        // Each of the ten cells in the first mosaic row shows picture 1, 2 or 3 of asana a01, a02,
        // a03 or a05.
        for (int i = 0; i < 10; i++) {
            String picture = shadowOf(((BitmapDrawable) ((FinishImageView) row.getChildAt(i)).getDrawable()).getBitmap()).getCreatedFromPath();
            assertTrue(picture, picture.matches(mount + "a0[1235]/[123].jpg"));
        }
        finish.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // Checks the chooser action, its title, and the text of the wrapped share intent in one
        // string.
        assertEquals(Intent.ACTION_CHOOSER + app.getString(R.string.share_title) + app.getString(R.string.share_text), chooser.getAction()
                + chooser.getStringExtra(Intent.EXTRA_TITLE) + chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        finish.findViewById(R.id.close_button).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        // Close asks main, through CLEAR_TOP and the default-fragment flag, to return to its first
        // screen; finish itself finishes.
        assertTrue(back.getBooleanExtra(MainScreenActivity.SET_DEFAULT_FRAGMENT_CODE, false) && finish.isFinishing()
                && (back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The intent is delivered to the existing main screen as a new intent, which resets it to
        // MainFragment with a shift of 0.
        screens.get(0).newIntent(back);
        AppHost.run(1000);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_screen_fragment) instanceof MainFragment);
        assertEquals(0, (int) ReflectionHelpers.<Integer>getField(main, "totalBackgroundShift"));
    }

    @Test
    public void playListLeadInDroppedStayExpandedAndRepeat() {
        Asana asana = DbUtils.getAsana(app, "a01");
        String d = "a01/1_description_EN.mp3", n = "a01/2_name_EN.mp3", s = "a01/3_stay_EN.mp3", c = "a01/4_close_EN.mp3";
        // Format: audio ticks, then slide ticks, then list duration and the expanded flag. As the
        // first asana with 30 s, the close comes at 27 (30-3) and the slides end by 17.
        assertEquals("0 " + d + ", 6 " + n + ", 10 " + s + ", 27 " + c + " | 0 third, 6 first, 11 second, 16 third 17 false",
                timetable(asana, true, 30, false));
        // Not first: the description, name, stay and slides all move 3 s later, to 3, 9, 13 and 9,
        // 14, 19, with duration 20; the close stays at 27.
        assertEquals("3 " + d + ", 9 " + n + ", 13 " + s + ", 27 " + c + " | 0 third, 9 first, 14 second, 19 third 20 false",
                timetable(asana, false, 30, false));
        // With 14 s the stay prompt and the third slide are dropped, and the close moves to 11
        // (14-3).
        assertEquals("0 " + d + ", 6 " + n + ", 11 " + c + " | 0 third, 6 first, 11 second 13 false", timetable(asana, true, 14, false));
        // With 10 s only the description and name fit; the list needs 13 s, more than 10, so it is
        // expanded and the close falls at 10.
        assertEquals("0 " + d + ", 6 " + n + ", 10 " + c + " | 0 third, 6 first 13 true", timetable(asana, true, 10, false));
        // A repeated asana gets only the repeat prompt at 3 and the close; it has no slides and a
        // duration of 0.
        assertEquals("3 voice/repeat_EN.mp3, 27 " + c + " |  0 false", timetable(asana, false, 30, true));
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianLocaleHearsRussianPromptsUnlessEnglishIsChosen() {
        Asana asana = DbUtils.getAsana(app, "a01");
        // Under the ru locale the prompts lose the _EN suffix; choosing English instructions
        // brings it back.
        assertEquals("3 voice/repeat.mp3, 27 a01/4_close.mp3 |  0 false", timetable(asana, false, 30, true));
        PrefUtils.setEnglishInstructions(app, true);
        assertEquals("3 voice/repeat_EN.mp3, 27 a01/4_close_EN.mp3 |  0 false", timetable(asana, false, 30, true));
    }

    @Test
    public void asanaEndsAtItsExpandedLengthAndARepeatFollows() {
        List<Asana> asanas = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            asanas.add(DbUtils.getAsana(app, "a01"));
            // Two 10-second copies of a01, saved as a user workout and played with the user flag
            // set.
            asanas.get(i).setDuration(10);
        }
        UserWorkout workout = new UserWorkout(1, asanas);
        DbUtils.saveUserWorkout(app, workout);
        play(workout.getId(), true);
        sent();
        // The first copy expands to 13 s (as in the 10-second timetable); the second, a repeat
        // with list duration 0, keeps its 10 s, so 13+10 = 23 in total.
        assertEquals("Tadasana 1 of 2 00:13 00:00 00:23 0", asana() + " " + timers());
        List<String> voice = ticks(22, 1);
        // After the first list ends at 13, the repeat list starts: the repeat prompt at 13+3 = 16
        // and the close at 13+7 = 20 (10-3).
        assertEquals(Arrays.asList("6 URL a01/2_name_EN.mp3", "10 URL a01/4_close_EN.mp3", "13 STOP_PLAY_LIST",
                "13 START_PLAY_LIST", "16 URL voice/repeat_EN.mp3", "20 URL a01/4_close_EN.mp3"), voice);
        // After 22 of 23 seconds, one second remains on the second asana.
        assertEquals("Tadasana 2 of 2 00:01", asana() + " " + timers().substring(0, 5));
        Intent finish = runToFinish(1);
        assertEquals(workout.getId() + " true", finish.getLongExtra("workout", -1) + " " + finish.getBooleanExtra("is_user_workout", false));
    }

    @Test
    public void serviceTicksOnceRetriesAFailedVoiceAndPlaysTheLatestMusicList() {
        service.onStartCommand(new Intent(MusicService.ACTION_START_PLAY_LIST), 0, 1);
        service.onStartCommand(new Intent(MusicService.ACTION_CONTINUE_PLAY_LIST), 0, 2);
        AppHost.run(2000);
        // A second continue request must not add another tick source, so two seconds leave
        // totalDuration at 3.
        assertEquals(3, service.totalDuration);
        service.onStartCommand(new Intent(MusicService.ACTION_STOP_PLAY_LIST), 0, 3);
        AppHost.run(2000);
        // After STOP_PLAY_LIST the count stays frozen.
        assertEquals(3, service.totalDuration);

        Intent voice = new Intent(MusicService.ACTION_URL, Uri.fromFile(new File(mount + "a01/1_description_EN.mp3")));
        service.onStartCommand(voice, 0, 4);
        AppHost.run(0);
        // Fails the first prepare; resending the same URL request must leave the voice player
        // playing.
        shadowOf(service.mPlayer).invokeErrorListener(1, 0);
        service.onStartCommand(voice, 0, 5);
        AppHost.run(0);
        assertTrue(service.mPlayer.isPlaying());

        // Music queued paused, then queued again to play
        for (int i = 1; i <= 2; i++) {
            ArrayList<Uri> music = new ArrayList<>(Arrays.asList(Uri.fromFile(new File(mount + "music/track" + i + ".mp3"))));
            // The first add has the play flag false and the second true; the service must end up
            // playing the second list.
            service.onStartCommand(new Intent(MusicService.ACTION_SECONDARY_ADD).putParcelableArrayListExtra(
                    MusicService.MUSIC_URI_LIST_CODE, music).putExtra(MusicService.PLAY_MUSIC_CODE, i == 2), 0, 5 + i);
        }
        AppHost.run(0);
        assertTrue(service.mPlayerSecondary.isPlaying());
    }

    private String timetable(Asana asana, boolean first, int total, boolean repeat) {
        // Builds a timetable for one asana and samples every tick from 0 to total inclusive, so an
        // entry at the last tick is also caught.
        PlayList list = new PlayList.Builder(app).setAsana(asana).setFirst(first).setTotalDuration(total).setRepeated(repeat).build();
        List<String> audio = new ArrayList<>();
        List<String> slides = new ArrayList<>();
        for (int tick = 0; tick <= total; tick++) {
            if (list.getAudio(tick) != null) {
                audio.add(tick + " " + list.getAudio(tick));
            }
            if (list.getSlide(tick) != null) {
                slides.add(tick + " " + list.getSlide(tick));
            }
        }
        return TextUtils.join(", ", audio) + " | " + TextUtils.join(", ", slides) + " " + list.getPlayListDuration() + " "
                + list.isPlaylistExpanded();
    }

    private long firstWorkout() {
        // Only the level is set, so this is the first workout for intermediate level with the
        // other defaults; the list path reaches the same workout.
        WorkoutParam param = new WorkoutParam();
        param.level = WorkoutParam.LEVEL_INTERMEDIATE;
        return DbUtils.getWorkouts(app, param).get(0).getId();
    }

    /** Starts the player with the intent WorkoutListFragment builds. */
    private void play(long workout, boolean user) {
        // The extra keys are written as literals and must match what the player reads.
        Intent intent = new Intent(app, WorkoutPlayerActivity.class).putExtra("workout", workout).putExtra("is_user_workout", user);
        screens.add(AppHost.start(WorkoutPlayerActivity.class, intent));
        player = (Activity) screens.get(screens.size() - 1).get();
    }

    private void fromList() {
        for (int id : new int[]{R.id.beginButton, R.id.intermediate_level_button, R.id.duration_thirty,
                R.id.standing_button, R.id.startWorkoutButton}) {
            main.findViewById(id).performClick();
            AppHost.run(1000);
        }
        // Waits for the player intent that main starts, then replays it into a controller.
        screens.add(AppHost.start(WorkoutPlayerActivity.class, AppHost.runUntilStarted(WorkoutPlayerActivity.class, 1)));
        // Index 1 holds only if this is the first player the test starts.
        player = (Activity) screens.get(1).get();
    }

    private void click(int id) {
        v(id).performClick();
        AppHost.run(0);
    }

    /** Requests made so far, then those of each second, numbered from the given one. */
    private List<String> ticks(int seconds, int from) {
        // Requests already pending are returned without a prefix; for example, ticks(3, 1) can
        // yield "PAUSE" and then "3 URL a02/1_description_EN.mp3".
        List<String> sent = sent();
        for (int second = from; second < from + seconds; second++) {
            AppHost.run(1000);
            for (String request : sent()) {
                sent.add(second + " " + request);
            }
        }
        return sent;
    }

    private Intent runToFinish(int seconds) {
        // Advances up to the given number of seconds and returns the first FinishActivity intent;
        // other started activities are popped and dropped, and if none appears the test fails.
        for (int i = 0; i < seconds; i++) {
            AppHost.run(1000);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(FinishActivity.class.getName())) {
                return next;
            }
        }
        throw new AssertionError();
    }

    /** The requests made to MusicService since the last call (bindService's intent has no action). */
    private List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getAction() != null) {
                // "action.URL" with a file under the mount becomes "URL a01/1_description_EN.mp3".
                sent.add(i.getAction().replace("action.", "") + (i.getData() == null ? "" : " " + i.getData().getPath().replace(mount, "")));
            }
        }
        return sent;
    }

    private String asana() {
        return ((TextView) v(R.id.asana_title)).getText() + " " + ((TextView) v(R.id.order_text)).getText();
    }

    private String timers() {
        // Reads the timer view's private text field, elapsed time, time left and seek progress,
        // joined by spaces.
        return ReflectionHelpers.getField(v(R.id.timer_view), "timerText") + " "
                + ((TextView) v(R.id.current_duration)).getText() + " "
                + ((TextView) v(R.id.duration_left)).getText() + " " + ((SeekBar) v(R.id.seek_bar)).getProgress();
    }

    private View v(int id) {
        return player.findViewById(id);
    }

    private PageIndicatorView indicator() {
        return (PageIndicatorView) v(R.id.page_indicator);
    }
}

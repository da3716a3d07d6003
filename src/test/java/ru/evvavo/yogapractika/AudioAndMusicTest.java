/*
 * Robolectric tests for the audio settings screen and for the music browser it opens. They run
 * against a fake media store that setUp fills with three songs, on two albums by two artists, and
 * with two playlists. An Events subscriber is registered on the default EventBus for each test and
 * records every ChangeMusicEvent and VolumeEvent in arrival order; tearDown unregisters it so
 * recordings don't carry over between tests. Tests drive the screens with clicks and dialog
 * choices and let the clock run through load. They then check PrefUtils values, the playlist
 * stored by DbUtils, the recorded events and the exit animation.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;
import host.AppHost;
import host.MediaStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioAndMusicTest {

    /**
     * EventBus finds these handlers by the method name onEvent and by parameter type, so each
     * event kind reaches got through its own overload.
     */
    public static class Events {
        public final List<Object> got = new ArrayList<Object>();

        public void onEvent(AudioSettingsActivity.ChangeMusicEvent event) {
            got.add(event);
        }

        public void onEvent(VolumeEvent event) {
            got.add(event);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    /**
     * Media-store file paths returned by addSong; playlists and stored tracks are compared by
     * these paths.
     */
    private String dawn, noon, dusk;

    @Before
    public void setUp() throws Exception {
        AppHost.installed();
        AppHost.startToMainScreen();
        MediaStoreProvider media = MediaStoreProvider.install();
        dawn = media.addSong("Dawn", "Anna", "Light", 3000);
        noon = media.addSong("Noon", "Anna", "Light", 4000);
        dusk = media.addSong("Dusk", "Boris", "Night", 5000);
        // The playlist holds dusk before dawn, and a tap on it must store that order; "Empty" has
        // no tracks at all.
        media.addPlaylist("Morning", dusk, dawn);
        media.addPlaylist("Empty");
        // Registered after the main screen starts and the media store is filled, so no event from
        // setup reaches got.
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    @Test
    @Config(qualifiers = "ru")
    public void settingsShownFromPrefsAndSavedOnLeaving() {
        PrefUtils.setEnglishInstructions(app, true);
        PrefUtils.setVoiceVolume(app, 30);
        PrefUtils.setMusicVolume(app, 60);
        ActivityController<AudioSettingsActivity> controller =
                AppHost.start(AudioSettingsActivity.class, new Intent(app, AudioSettingsActivity.class));
        Activity screen = controller.get();
        Switch detailed = (Switch) screen.findViewById(R.id.detailed_instructions);
        // The detailed switch mirrors whatever PrefUtils reports by default, so the test flips it
        // relative to that value instead of assuming one.
        assertEquals(PrefUtils.isDetailedInstructions(app), detailed.isChecked());
        assertTrue(((Switch) screen.findViewById(R.id.english_instructions)).isChecked());
        // The English layout is shown because English instructions were switched on before the
        // screen started.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.english_layout).getVisibility());
        assertEquals(30, ((SeekBar) screen.findViewById(R.id.voice_volume)).getProgress());
        assertEquals(60, ((SeekBar) screen.findViewById(R.id.music_volume)).getProgress());

        boolean wasDetailed = detailed.isChecked();
        detailed.performClick();
        ((SeekBar) screen.findViewById(R.id.voice_volume)).setProgress(80);
        screen.findViewById(R.id.close_audio_settings).performClick();
        // The preferences are checked only after pause, since the screen saves them when it is
        // left.
        controller.pause();
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.slide_top, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
        assertEquals(!wasDetailed, PrefUtils.isDetailedInstructions(app));
        assertEquals(80, PrefUtils.getVoiceVolume(app));
        // The first recorded event is the VolumeEvent, carrying the new voice volume 80 and the
        // unchanged music volume 60.
        VolumeEvent volume = (VolumeEvent) events.got.get(0);
        assertEquals(80, volume.voiceVolume);
        assertEquals(60, volume.musicVolume);
    }

    @Test
    public void musicChoiceStoresTypeOrOpensBrowser() {
        Activity screen = settings();
        // English instructions are not switched on in this test, so their layout stays GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.english_layout).getVisibility());
        // Dialog items 0 and 2 store MUSIC_DEFAULT and MUSIC_NONE; the two choices leave two
        // events, the second a ChangeMusicEvent.
        chooseMusic(screen, 0);
        assertEquals(AudioSettingsActivity.MUSIC_DEFAULT, PrefUtils.getMusicType(app));
        chooseMusic(screen, 2);
        assertEquals(AudioSettingsActivity.MUSIC_NONE, PrefUtils.getMusicType(app));
        assertEquals(2, events.got.size());
        assertTrue(events.got.get(1) instanceof AudioSettingsActivity.ChangeMusicEvent);
        // Item 1 posts nothing and only starts MusicBrowserActivity, so the event count stays at
        // two.
        chooseMusic(screen, 1);
        assertEquals(MusicBrowserActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, events.got.size());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(R.anim.slide_top, shadowOf(screen).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void browserTabsListTheMediaStore() {
        Activity browser = browser();
        // The browser opens on the playlists tab; each tab lists its entries by name in ascending
        // order, such as Dawn, Dusk, Noon for songs.
        assertEquals(Arrays.asList("Empty", "Morning"), titles(browser));
        browser.findViewById(R.id.alubum_button).performClick();
        load();
        assertEquals(Arrays.asList("Light", "Night"), titles(browser));
        ImageView art = (ImageView) list(browser).getChildAt(0).findViewById(R.id.music_art);
        // Album art comes from the media store's album thumbnail path, which the view keeps in its
        // tag, and the bitmap is 100 px wide.
        assertTrue(((String) art.getTag()).contains("albumthumbs"));
        assertEquals(100, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
        browser.findViewById(R.id.artist_button).performClick();
        load();
        assertEquals(Arrays.asList("Anna", "Boris"), titles(browser));
        browser.findViewById(R.id.song_button).performClick();
        load();
        assertEquals(Arrays.asList("Dawn", "Dusk", "Noon"), titles(browser));
        browser.findViewById(R.id.browser_cancel_button).performClick();
        assertTrue(browser.isFinishing());
        assertEquals(R.anim.slide_down_exit, shadowOf(browser).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void tappedEntryBecomesTheStoredPlaylist() {
        // Parallel arrays per tab give the row to tap and the tracks that tap must store. On the
        // playlists tab row 1 is "Morning" (dusk, dawn), on the albums tab row 0 is "Light" (dawn,
        // noon), on the artists tab row 1 is "Boris" (dusk), and on the songs tab row 2 is "Noon".
        int[] tabs = {R.id.playlist_button, R.id.alubum_button, R.id.artist_button, R.id.song_button};
        int[] rows = {1, 0, 1, 2};
        String[][] tracks = {{dusk, dawn}, {dawn, noon}, {dusk}, {noon}};
        for (int tab = 0; tab < tabs.length; tab++) {
            // Each round starts from a stored playlist of dusk only, music type NONE and no
            // events, so every check reflects this tap alone.
            DbUtils.savePlayList(app, Arrays.asList(new MusicTrack(dusk)));
            PrefUtils.setMusicType(app, AudioSettingsActivity.MUSIC_NONE);
            events.got.clear();
            Activity browser = browser();
            browser.findViewById(tabs[tab]).performClick();
            load();
            tap(browser, rows[tab]);
            assertEquals(Arrays.asList(tracks[tab]), storedPaths());
            assertEquals(AudioSettingsActivity.MUSIC_DEVICE, PrefUtils.getMusicType(app));
            assertEquals(1, events.got.size());
            assertTrue(browser.isFinishing());
        }
    }

    @Test
    public void entryWithoutTracksChangesNothingThenAnotherIsChosen() {
        DbUtils.savePlayList(app, Arrays.asList(new MusicTrack(noon)));
        PrefUtils.setMusicType(app, AudioSettingsActivity.MUSIC_DEFAULT);
        Activity browser = browser();
        // Row 0 of the playlists tab is "Empty": tapping it leaves the stored playlist, the music
        // type and the events unchanged and keeps the browser open.
        tap(browser, 0);
        assertEquals(Arrays.asList(noon), storedPaths());
        assertEquals(AudioSettingsActivity.MUSIC_DEFAULT, PrefUtils.getMusicType(app));
        assertTrue(events.got.isEmpty());
        assertFalse(browser.isFinishing());
        tap(browser, 1);
        assertEquals(Arrays.asList(dusk, dawn), storedPaths());
        assertEquals(AudioSettingsActivity.MUSIC_DEVICE, PrefUtils.getMusicType(app));
        assertTrue(browser.isFinishing());
    }

    private Activity settings() {
        return AppHost.start(AudioSettingsActivity.class, new Intent(app, AudioSettingsActivity.class)).get();
    }

    private static void chooseMusic(Activity screen, int item) {
        screen.findViewById(R.id.select_music).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Opens the browser the way the settings screen's library choice does. */
    private Activity browser() {
        // Choosing item 1 in the settings dialog queues the browser intent, which is then taken
        // from the shadow application and started.
        chooseMusic(settings(), 1);
        Activity browser = AppHost.start(MusicBrowserActivity.class, shadowOf(app).getNextStartedActivity()).get();
        load();
        return browser;
    }

    /**
     * Ten 100 ms clock steps, a second in all, so the browser's media queries can fill the list
     * before it is read.
     */
    private static void load() {
        for (int i = 0; i < 10; i++) {
            AppHost.run(100);
        }
    }

    private static ListView list(Activity browser) {
        return (ListView) browser.findViewById(R.id.media_list);
    }

    private static List<String> titles(Activity browser) {
        List<String> titles = new ArrayList<String>();
        ListView list = list(browser);
        // Only laid-out children are read, which covers every entry while the lists stay as short
        // as in these tests.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.music_title)).getText().toString());
        }
        return titles;
    }

    private static void tap(Activity browser, int row) {
        ListView list = list(browser);
        // The row view is taken by the same index as the adapter position, so rows beyond the
        // visible ones can't be tapped this way.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        load();
    }

    private List<String> storedPaths() {
        List<String> paths = new ArrayList<String>();
        // Paths come back in the order DbUtils stored the tracks, so order matters when they are
        // compared.
        for (MusicTrack track : DbUtils.getPlayList(app)) {
            paths.add(track.getFilePath());
        }
        return paths;
    }
}

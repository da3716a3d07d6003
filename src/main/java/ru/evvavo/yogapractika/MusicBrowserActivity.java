/*
 * Lets the user pick device music by playlist, album, artist or song. Each of the four tab buttons
 * starts a MediaUtil loader, and this activity, as the loader callback, shows the resulting cursor
 * in a ListView through a matching SimpleCursorAdapter. Clicking a row starts the matching track
 * loader with that row's id. When that cursor arrives with rows, its tracks replace the saved
 * playlist, the music type is set to device music, a ChangeMusicEvent is posted on the EventBus
 * and the activity closes with a slide-down exit.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Менеджер для просмотра треков по параметрам
 */

public class MusicBrowserActivity extends Activity implements MediaUtil.LoaderCallback {

    private static final String TAG = MusicBrowserActivity.class.getSimpleName();
    /**
     * Bitmap cache passed to every album-art load started from this activity's album adapters.
     */
    private ImageCache imageCache = new ImageCache();
    /**
     * The tab last expanded; tab clicks compare against it so the already-selected tab is ignored.
     */
    private View currentTabButton;
    private MediaUtil mediaUtil;
    private ListView mediaList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_browser);

        View cancelButton = findViewById(R.id.browser_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                // Called right after finish so that no enter animation and slide_down_exit apply
                // to this closing transition.
                overridePendingTransition(0, R.anim.slide_down_exit);
            }
        });

        View playlistButton = findViewById(R.id.playlist_button);
        playlistButton.setOnClickListener(getTabClickListener(playlistButton, MediaUtil.PLAYLIST_LOADER_ID));
        playlistButton.setTag(MediaUtil.PLAYLIST_LOADER_ID);

        View albumButton = findViewById(R.id.alubum_button);
        albumButton.setOnClickListener(getTabClickListener(albumButton, MediaUtil.ALBUM_LOADER_ID));
        albumButton.setTag(MediaUtil.ALBUM_LOADER_ID);

        View artistButton = findViewById(R.id.artist_button);
        artistButton.setOnClickListener(getTabClickListener(artistButton, MediaUtil.ARTIST_LOADER_ID));
        artistButton.setTag(MediaUtil.ARTIST_LOADER_ID);

        View songButton = findViewById(R.id.song_button);
        songButton.setOnClickListener(getTabClickListener(songButton, MediaUtil.SONG_LOADER_ID));
        songButton.setTag(MediaUtil.SONG_LOADER_ID);

        mediaList = (ListView) findViewById(R.id.media_list);

        // The playlist tab starts selected, so the first loader started is the playlist loader, to
        // match its tag.
        currentTabButton = playlistButton;
        expandTab(currentTabButton);

        // The activity is passed twice, as itself and as the MediaUtil.LoaderCallback it
        // implements.
        mediaUtil = new MediaUtil(this, this);
        mediaUtil.initLoader(MediaUtil.PLAYLIST_LOADER_ID, null);
    }

    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity by default, so the same exit animation as the
        // cancel button applies to that close.
        overridePendingTransition(0, R.anim.slide_down_exit);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (cursor != null) {
            SimpleCursorAdapter mediaAdapter = null;
            switch(cursorLoader.getId()) {
                case MediaUtil.PLAYLIST_LOADER_ID:
                    mediaAdapter = getPlaylistCursorAdapter(cursor);
                    break;
                case MediaUtil.ALBUM_LOADER_ID:
                    mediaAdapter = getAlbumCursorAdapter(cursor);
                    break;
                case MediaUtil.SONG_LOADER_ID:
                    mediaAdapter = getSongCursorAdapter(cursor);
                    break;
                case MediaUtil.ARTIST_LOADER_ID:
                    mediaAdapter = getArtistCursorAdapter(cursor);
                    break;
                case MediaUtil.ALBUM_SONGS_LOADER_ID:
                case MediaUtil.ARTIST_SONGS_LOADER_ID:
                case MediaUtil.SONG_SONG_LOADER_ID:
                case MediaUtil.PLAYLIST_SONGS_LOADER_ID:
                    // Track loaders: replace the saved playlist with the loaded tracks
                    if (cursor.getCount() != 0) {
                        cursor.moveToFirst();
                        // The stored playlist is deleted first, then rebuilt below from this
                        // cursor alone.
                        DbUtils.deletePlaylist(this);
                        List<MusicTrack> playList = new ArrayList<MusicTrack>();
                        do {
                            // Column 0 of each row is the string a MusicTrack is built from; a
                            // three-row cursor gives a three-track list in cursor order.
                            MusicTrack musicTrack = new MusicTrack(cursor.getString(0));
                            playList.add(musicTrack);
                        } while (cursor.moveToNext());
                        DbUtils.savePlayList(this, playList);
                        // The music source is switched and the event posted only after saving, so
                        // anything reacting to the event finds the new playlist already stored.
                        PrefUtils.setMusicType(this, AudioSettingsActivity.MUSIC_DEVICE);
                        EventBus.getDefault().post(new AudioSettingsActivity.ChangeMusicEvent());
                        finish();
                        overridePendingTransition(0, R.anim.slide_down_exit);
                    }
                    return;
            }

            mediaList.setAdapter(mediaAdapter);
            // Held as a final local because the listener runs later and needs the id of the loader
            // that built this list.
            final int listTabId = cursorLoader.getId();
            mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The loader receives the clicked row's id under ROW_ID_CODE.
                    Bundle bundle = new Bundle();
                    // id is the adapter's row id, which SimpleCursorAdapter takes from the
                    // cursor's _id column.
                    bundle.putLong(MediaUtil.ROW_ID_CODE, id);
                    int musicLoaderId = 0;
                    // The loader uses the tab whose loader filled the list, which a tab selected
                    // since may not have replaced yet.
                    switch (listTabId) {
                        case MediaUtil.PLAYLIST_LOADER_ID:
                            musicLoaderId = MediaUtil.PLAYLIST_SONGS_LOADER_ID;
                            break;
                        case MediaUtil.ALBUM_LOADER_ID:
                            musicLoaderId = MediaUtil.ALBUM_SONGS_LOADER_ID;
                            break;
                        case MediaUtil.ARTIST_LOADER_ID:
                            musicLoaderId = MediaUtil.ARTIST_SONGS_LOADER_ID;
                            break;
                        case MediaUtil.SONG_LOADER_ID:
                            musicLoaderId = MediaUtil.SONG_SONG_LOADER_ID;
                            break;
                    }

                    // musicLoaderId stays 0 only when listTabId is none of the four tab ids, and
                    // then the click starts nothing.
                    if (musicLoaderId > 0) {
                        mediaUtil.initLoader(musicLoaderId, bundle);
                    }
                }
            });
        }
    }

    private SimpleCursorAdapter getPlaylistCursorAdapter(Cursor cursor) {
        return new SimpleCursorAdapter(this,
                R.layout.browser_item_layout,
                cursor,
                new String[] {MediaStore.Audio.Playlists.NAME},
                new int[] {R.id.music_title},
                0);
    }

    private SimpleCursorAdapter getArtistCursorAdapter(Cursor cursor) {
        return new SimpleCursorAdapter(this,
                R.layout.browser_item_layout,
                cursor,
                new String[] {MediaStore.Audio.Artists.ARTIST},
                new int[] {R.id.music_title},
                0);
    }

    private SimpleCursorAdapter getSongCursorAdapter(Cursor cursor) {
        return new SimpleCursorAdapter(this,
                R.layout.browser_item_layout,
                cursor,
                new String[] {MediaStore.Audio.Media.TITLE},
                new int[] {R.id.music_title},
                0);
    }

    private SimpleCursorAdapter getAlbumCursorAdapter(Cursor cursor) {
        // Album rows use the image layout and bind both the album name and the art column, with
        // art loaded through BitmapWorkerTask rather than the adapter's own image binding.
        SimpleCursorAdapter albumAdapter = new SimpleCursorAdapter(this,
                R.layout.browser_item_image_layout,
                cursor,
                new String[] {MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART},
                new int[] {R.id.music_title, R.id.music_art},
                0);

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // The 68 dp preview size is converted to pixels and truncated; at density 1.5 this gives
        // 102 by 102 pixels.
        final int PREVIEW_WIDTH = (int) (dm.density * 68);
        final int PREVIEW_HEIGHT = (int) (dm.density * 68);

        // Decoded once per album adapter and passed to every art load in it as the placeholder.
        final Bitmap placeHolder =
                BitmapFactory.decodeResource(getResources(), R.drawable.preview_placeholder);

        SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                boolean viewUpdated = true;
                // A bound column at cursor index 1 returns false, leaving the adapter to bind it
                // itself. Any other bound column is read as an art path and handed to
                // BitmapWorkerTask with the preview size, the shared cache and the placeholder. A
                // null path loads nothing but still reports the view as handled.
                if (1 == columnIndex) {
                    viewUpdated = false;
                } else {
                    String artUri = cursor.getString(columnIndex);
                    if (artUri != null) {
                        BitmapWorkerTask.loadBitmap(getResources(), imageCache, artUri,
                                PREVIEW_WIDTH, PREVIEW_HEIGHT, (ImageView) view, placeHolder);
                    }
                }
                return viewUpdated;
            }
        };
        albumAdapter.setViewBinder(viewBinder);
        return albumAdapter;
    }

    /**
     * Each tab gets its own listener that closes over its button and loader id. Clicking the
     * current tab does nothing. Otherwise the old tab shrinks, the new one expands,
     * currentTabButton moves, and the tab's loader starts with no arguments.
     */
    private View.OnClickListener getTabClickListener(final View tabButton,
                                                     final int id) {
        return new View.OnClickListener() {
            public void onClick(View view) {
                if (tabButton != currentTabButton) {
                    // currentTabButton must be read here for shrinking before it is reassigned two
                    // lines below.
                    shrinkTab(currentTabButton);
                    expandTab(tabButton);
                    currentTabButton = tabButton;
                    mediaUtil.initLoader(id, null);
                }
            }
        };
    }

    private void shrinkTab(View view) {
        // Paired with expandTab on every switch, so only the current tab was last given the
        // scale-up animation.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.tab_scale_down);
        view.startAnimation(anim);
    }

    private void expandTab(View view) {
        // Also used once in onCreate to show the playlist tab as selected before any click.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.tab_scale_up);
        view.startAnimation(anim);
    }
}

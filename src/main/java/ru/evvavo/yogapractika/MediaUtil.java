/*
 * Builds CursorLoaders over MediaStore's external audio tables: albums, songs, playlists, artists,
 * and the song paths of one playlist, album, artist or single song. A caller picks the query by
 * loader id through initLoader, which runs it on the activity's LoaderManager with this object as
 * the callbacks. Each finished cursor is handed unchanged to the single LoaderCallback given to
 * the constructor, and resets are not passed on.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

public class MediaUtil implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = MediaUtil.class.getSimpleName();
    /**
     * Bundle key for the row id read by loader ids 5 to 8; those cases read args without a null
     * check, so they need a Bundle.
     */
    public static final String ROW_ID_CODE = "row_id";
    public static final int ALBUM_LOADER_ID = 1;
    public static final int SONG_LOADER_ID = 2;
    public static final int PLAYLIST_LOADER_ID = 3;
    public static final int ARTIST_LOADER_ID = 4;
    /**
     * Ids 5 to 8 list songs of one chosen row and return only the DATA (file path) column.
     */
    public static final int PLAYLIST_SONGS_LOADER_ID = 5;
    public static final int ALBUM_SONGS_LOADER_ID = 6;
    public static final int ARTIST_SONGS_LOADER_ID = 7;
    public static final int SONG_SONG_LOADER_ID = 8;

    private Activity context;

    public interface LoaderCallback {
        public void onLoadFinished(Loader<Cursor> loader, Cursor data);
    }

    private LoaderCallback loaderCallback;

    public MediaUtil(Activity context, LoaderCallback loaderCallback) {
        this.context = context;
        this.loaderCallback = loaderCallback;
    }

    /**
     * For ids 5 to 8, args must carry ROW_ID_CODE; the other ids ignore args, so null is accepted
     * for them.
     */
    public void initLoader(int loaderId, Bundle args) {
        // A loader with this id that already exists is restarted, so the new args are used.
        context.getLoaderManager().restartLoader(loaderId, args, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursorLoader = null;
        String[] firstProjection;
        Uri allProvider;
        String selection;
        switch (id) {
            case ALBUM_LOADER_ID:
                firstProjection = new String[]{
                        MediaStore.Audio.Albums._ID,
                        MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ALBUM_ART};
                allProvider = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                cursorLoader = new CursorLoader(context, allProvider, firstProjection, null, null, null);
                break;

            case SONG_LOADER_ID:
                firstProjection = new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA};
                allProvider = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // SQLite treats 0 and NULL as false, so this keeps rows flagged as music whose
                // path is non-empty and not NULL.
                selection = MediaStore.Audio.Media.IS_MUSIC + " AND length(" + MediaStore.Audio.Media.DATA + ")";
                cursorLoader = new CursorLoader(context, allProvider, firstProjection, selection, null, null);
                break;

            case PLAYLIST_LOADER_ID:
                firstProjection = new String[]{
                        MediaStore.Audio.Playlists._ID,
                        MediaStore.Audio.Playlists.NAME};
                allProvider = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                cursorLoader = new CursorLoader(context, allProvider, firstProjection, null, null, null);
                break;

            case ARTIST_LOADER_ID:
                firstProjection = new String[]{
                        MediaStore.Audio.Artists._ID,
                        MediaStore.Audio.Artists.ARTIST};
                allProvider = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
                cursorLoader = new CursorLoader(context, allProvider, firstProjection, null, null, null);
                break;

            case PLAYLIST_SONGS_LOADER_ID:
                firstProjection = new String[]{MediaStore.Audio.Media.DATA};
                long rowId = args.getLong(ROW_ID_CODE);
                // Bundle.getLong returns 0 when the key is missing, so a missing id queries the
                // members of playlist 0.
                allProvider = MediaStore.Audio.Playlists.Members.getContentUri("external", rowId);
                cursorLoader = new CursorLoader(context, allProvider, firstProjection, null, null, null);
                break;

            case ALBUM_SONGS_LOADER_ID:
            case ARTIST_SONGS_LOADER_ID:
            case SONG_SONG_LOADER_ID:
                firstProjection = new String[]{MediaStore.Audio.Media.DATA};
                rowId = args.getLong(ROW_ID_CODE);
                allProvider = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // For ALBUM_SONGS_LOADER_ID with rowId 12, the builder yields "album_id=12 AND
                // is_music AND length(_data)"; rowId is a long, so it is appended unquoted.
                StringBuilder builder = new StringBuilder();
                if (ALBUM_SONGS_LOADER_ID == id) builder.append(MediaStore.Audio.Media.ALBUM_ID);
                else if (ARTIST_SONGS_LOADER_ID == id) builder.append(MediaStore.Audio.Media.ARTIST_ID);
                else builder.append(MediaStore.Audio.Media._ID);
                builder.append("=");
                builder.append(rowId);
                builder.append(" AND ");
                builder.append(MediaStore.Audio.Media.IS_MUSIC);
                builder.append(" AND length(");
                builder.append(MediaStore.Audio.Media.DATA);
                builder.append(")");
                selection = builder.toString();
                cursorLoader = new CursorLoader(context, allProvider, firstProjection, selection, null, null);
                break;

            default:
                // Any other id leaves cursorLoader null, and null is what onCreateLoader returns.
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every loader shares this one callback, which can tell results apart by loader.getId().
        loaderCallback.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}

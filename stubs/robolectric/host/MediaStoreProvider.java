// Stands in for the device's audio media provider (authority "media"), which Robolectric lacks: it answers the
// media store queries the app makes from its own SQLite tables, which a run fills with songs and playlists.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class MediaStoreProvider extends ContentProvider {

    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] TABLES = {"audio", "albums", "artists", "playlists", "playlist_audio"};
    private static final String[] ORDERS = {"title", "album", "artist", "name", "play_order"};

    static {
        URIS.addURI("media", "external/audio/media", 0);
        URIS.addURI("media", "external/audio/albums", 1);
        URIS.addURI("media", "external/audio/artists", 2);
        URIS.addURI("media", "external/audio/playlists", 3);
        URIS.addURI("media", "external/audio/playlists/#/members", 4);
    }

    private SQLiteDatabase db;

    /** Registers the provider under its authority, as the device has it. */
    public static MediaStoreProvider install() {
        Device.openFilesByPath();
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, duration INTEGER,"
                + " is_music INTEGER, album_id INTEGER, artist_id INTEGER)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_art TEXT)");
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW playlist_audio AS SELECT members._id AS _id, playlist_id, audio_id, play_order,"
                + " title, _data, duration, is_music, album_id, artist_id FROM members JOIN audio ON audio._id = audio_id");
        return true;
    }

    /** A song as the media scanner finds it: a silent mp3 of that length in the Music folder; returns its path. */
    public String addSong(String title, String artist, String album, int durationMs) throws IOException {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                artist + "/" + album + "/" + title + ".mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Device.silentMp3(durationMs));
        Device.learnFile(file.getCanonicalPath(), durationMs);
        ContentValues song = new ContentValues();
        song.put("title", title);
        song.put("_data", file.getAbsolutePath());
        song.put("duration", durationMs);
        song.put("is_music", 1);
        song.put("album_id", idOf("albums", "album", album));
        song.put("artist_id", idOf("artists", "artist", artist));
        db.insert("audio", null, song);
        return file.getAbsolutePath();
    }

    /** A playlist of the songs at these paths, in this order. */
    public void addPlaylist(String name, String... paths) {
        ContentValues playlist = new ContentValues();
        playlist.put("name", name);
        long id = db.insert("playlists", null, playlist);
        for (int i = 0; i < paths.length; i++) {
            ContentValues member = new ContentValues();
            member.put("playlist_id", id);
            member.put("audio_id", DatabaseUtils.longForQuery(db, "SELECT _id FROM audio WHERE _data = ?", new String[]{paths[i]}));
            member.put("play_order", i);
            db.insert("members", null, member);
        }
    }

    /** The id of the named album or artist, added at first sight; a new album gets its cover art file. */
    private long idOf(String table, String column, String name) throws IOException {
        Cursor found = db.query(table, new String[]{"_id"}, column + " = ?", new String[]{name}, null, null, null);
        try {
            if (found.moveToFirst()) {
                return found.getLong(0);
            }
        } finally {
            found.close();
        }
        ContentValues row = new ContentValues();
        row.put(column, name);
        long id = db.insert(table, null, row);
        if ("albums".equals(table)) {
            File art = new File(Environment.getExternalStorageDirectory(), "Android/data/com.android.providers.media/albumthumbs/" + id);
            art.getParentFile().mkdirs();
            Bitmap cover = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            cover.eraseColor(Color.rgb((int) (id * 60 % 256), 120, 200));
            try (FileOutputStream out = new FileOutputStream(art)) {
                cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            row.put("album_art", art.getAbsolutePath());
            db.update(table, row, "_id = ?", new String[]{String.valueOf(id)});
        }
        return id;
    }

    /**
     * The caller's sortOrder is ignored and each table is always read in the fixed order from
     * ORDERS, whereas the real media provider sorts as the caller asks.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = URIS.match(uri);
        if (match == 4) {
            selection = DatabaseUtils.concatenateWhere(selection, "playlist_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(3)});
        }
        Cursor cursor = db.query(TABLES[match], projection, selection, selectionArgs, null, null, ORDERS[match]);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Gives null for every URI, unlike the real media provider, which returns the MIME type of the
     * matched rows.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Every write throws here, whereas the real media provider accepts inserts, updates and
     * deletes, for example to add playlists and their members.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the app only reads the media store");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the media store");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the app only reads the media store");
    }
}

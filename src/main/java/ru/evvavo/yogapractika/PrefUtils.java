/*
 * Keeps a few app settings in the context's default SharedPreferences, each under its own fixed
 * string key. Every setter opens an editor, writes one value and calls apply(). Every getter reads
 * the key back and falls back to a hard-coded default when nothing has been stored. The class
 * holds no state of its own beyond the key names, and all its methods are static.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {

    /**
     * These strings are the stored key names, so renaming one makes values saved under the old
     * name unreachable and its getter returns the default.
     */
    private static String DB_IMPORTED = "db_imported";
    private static String DETAILED_INSTRUCTIONS = "detailed_instructions";
    private static String ENGLISH_INSTRUCTIONS = "english_instructions";
    private static String VOICE_VOLUME = "voice_volume";
    private static String MUSIC_VOLUME = "music_volume";
    private static String VIDEO_DOWNLOADED = "video_downloaded";
    private static String MUSIC_TYPE = "music_type";

    /**
     * Only ever writes true, and nothing in this class writes false back to this key.
     */
    public static void setDbImported(final Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(DB_IMPORTED, true);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later isDbImported call in the same process already sees true.
        editor.apply();
    }

    public static boolean isDbImported(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                DB_IMPORTED, false);
    }

    public static void setDetailedInstructions(final Context context, boolean detailedInstructions) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(DETAILED_INSTRUCTIONS, detailedInstructions);
        editor.apply();
    }

    public static boolean isDetailedInstructions(final Context context) {
        // Defaults to true when never set, unlike the other boolean flags here, which default to
        // false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                DETAILED_INSTRUCTIONS, true);
    }

    public static void setEnglishInstructions(final Context context, boolean englishInstructions) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(ENGLISH_INSTRUCTIONS, englishInstructions);
        editor.apply();
    }

    public static boolean isEnglishInstructions(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                ENGLISH_INSTRUCTIONS, false);
    }

    /**
     * The volume is stored as given, with no range check.
     */
    public static void setVoiceVolume(final Context context, int volume) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(VOICE_VOLUME, volume);
        editor.apply();
    }

    /**
     * Returns 100 until setVoiceVolume has stored a value.
     */
    public static int getVoiceVolume(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                VOICE_VOLUME, 100);
    }

    public static void setMusicVolume(final Context context, int volume) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(MUSIC_VOLUME, volume);
        editor.apply();
    }

    /**
     * Returns 100 until setMusicVolume has stored a value.
     */
    public static int getMusicVolume(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                MUSIC_VOLUME, 100);
    }

    public static void setVideoDownloaded(Context context, boolean isDownloaded) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(VIDEO_DOWNLOADED, isDownloaded);
        editor.apply();
    }

    public static boolean isVideoDownloaded(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                VIDEO_DOWNLOADED, false);
    }

    /**
     * The type is stored as a raw int, and this class gives no meaning to particular values.
     */
    public static void setMusicType(final Context context, int type) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(MUSIC_TYPE, type);
        editor.apply();
    }

    public static int getMusicType(final Context context) {
        // Returns 0 when no type has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                MUSIC_TYPE, 0);
    }
}

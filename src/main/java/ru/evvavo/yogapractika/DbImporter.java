/*
 * Fills the database from bundled JSON resources and from the media directory on the device, and
 * parses the list of centers for display. importJson runs two passes, each in its own transaction:
 * first asanas with their media file rows, then workouts whose entries are resolved against the
 * asanas just saved, so the asana pass must come first. Parse and IO errors are rethrown in debug
 * builds and are otherwise logged, becoming a failure result or a partial list.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.graphics.Point;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbImporter {
    private static final String TAG = "DbImporter";

    /**
     * Returns true on failure and false on success. Every asana needs a media directory, and the
     * first asana without one stops the import with true, so later asanas and all workouts are not
     * written.
     */
    public static boolean importJson(Context ctx) {
        try {
            JSONArray asanas_list = readJsonResource(ctx, R.raw.asanas);
            DbUtils.beginTransaction(ctx);
            for (int i = 0; i < asanas_list.length(); ++i) {
                JSONObject ai = asanas_list.getJSONObject(i);
                Asana asana = new Asana();
                asana.setAsanaId(ai.getString("id"));
                asana.setAsanaName(ai.getString("name"));
                asana.setAsanaRussianName(ai.getString("name_ru"));
                asana.setIsLeft(ai.getBoolean("is_left"));
                // null here means the directory for this asana id is missing or is not a
                // directory. An existing directory with no image or audio files gives an empty
                // list, and the asana is still saved.
                List<AsanaMedia> asanaMedia = importMedia(ctx, asana.getAsanaId());
                if (asanaMedia == null) {
                    LogDog.logDebug(TAG, String.format("Asana (%s) media import fail", asana.getAsanaId()));
                    return true;
                }

                asana.setAsanaMediaList(asanaMedia);
                DbUtils.saveAsana(ctx, asana);
            }
            DbUtils.commit(ctx);

            // This is read after the asana commit, so the lookups below query asanas saved in the
            // first pass.
            JSONArray workouts_list = readJsonResource(ctx, R.raw.workouts);

            DbUtils.beginTransaction(ctx);
            for (int i = 0; i < workouts_list.length(); ++i) {
                JSONObject wi = workouts_list.getJSONObject(i);
                Workout workout = new Workout();
                workout.setLevel(wi.getInt("level"));
                workout.setIsLong(wi.getBoolean("is_long"));
                workout.setPoseType(wi.getInt("pose_type"));

                JSONArray asanas = wi.getJSONArray("asanas");

                List<Asana> asanasL = new ArrayList<>();
                for (int j = 0; j < asanas.length(); ++j) {
                    JSONObject asana_data = asanas.getJSONObject(j);
                    String asanaId = asana_data.getString("id");
                    // Each entry is looked up by text id and given the duration from this
                    // workout's entry. saveWorkout stores that duration on the link row.
                    Asana asana = DbUtils.getAsana(ctx, asanaId);
                    if (asana != null) {
                        int duration = asana_data.getInt("duration");
                        asana.setDuration(duration);
                        asanasL.add(asana);
                    } else {
                        // In release builds an unknown asana id is skipped, and the workout is
                        // saved with its remaining entries, possibly none.
                        if (LogDog.isDebug()) {
                            throw new RuntimeException("Can't find asana for workout: " + asanaId);
                        }
                    }
                }
                workout.setAsanaList(asanasL);
                DbUtils.saveWorkout(ctx, workout);
            }
            DbUtils.commit(ctx);

        } catch (IOException | JSONException e) {
            if (LogDog.isDebug()) {
                throw new RuntimeException(e);
            }
            e.printStackTrace();
            return true;
        }

        return false;
    }

    /**
     * On a parse or read error in a release build, the centers parsed so far are returned. The
     * list may then be partial or empty, but it is never null.
     */
    public static List<YPCenter> getCenters(Context ctx) {
        List<YPCenter> centers = new ArrayList<>();
        try {
            JSONArray centersData = readJsonResource(ctx, R.raw.centers);
            for (int i = 0; i < centersData.length(); ++i) {
                JSONObject centerData = centersData.getJSONObject(i);
                YPCenter center = new YPCenter();
                center.setPhones(centerData.getString("phones"));
                center.setAddress(centerData.getString("address"));
                center.setName(centerData.getString("name"));
                JSONArray mapPoint = centerData.getJSONArray("map_point");
                // map_point is a two-element array read as integers, x first. For example, [120,
                // 45] becomes Point(120, 45).
                center.setCoord(new Point(mapPoint.getInt(0), mapPoint.getInt(1)));
                center.setType(YPCenter.YPType.getByName(centerData.getString("price_level")));

                JSONArray metroIds = centerData.getJSONArray("metro_ids");
                int[] metroStations = new int[metroIds.length()];
                for (int j = 0; j < metroIds.length(); ++j) {
                    metroStations[j] = metroIds.getInt(j);
                }
                center.setMetroStations(metroStations);
                centers.add(center);
            }
        } catch (IOException | JSONException e) {
            if (LogDog.isDebug()) {
                throw new RuntimeException(e);
            }
            e.printStackTrace();
        }
        return centers;
    }

    /**
     * Reads the whole raw resource into a buffer sized by available() and decodes it with the
     * platform default charset. It then parses the text as a top-level JSON array, so a top-level
     * object fails with JSONException.
     */
    public static JSONArray readJsonResource(Context ctx, int resourceId) throws IOException, JSONException  {
        String jsontext;
        try (InputStream is = ctx.getResources().openRawResource(resourceId)) {
            byte[] buffer = new byte[is.available()];
            while (is.read(buffer) != -1);
            jsontext = new String(buffer);
        }

        return new JSONArray(jsontext);
    }

    private static List<AsanaMedia> importMedia(Context ctx, String asanaId) {
        List<AsanaMedia> asanaMediaList = null;

        String mountPath = Util.getMountPath(ctx);
        String mediaPath = mountPath + File.separator + asanaId;
        File dir = new File(mediaPath);
        if (dir.exists() && dir.isDirectory()) {
            asanaMediaList = new ArrayList<>();
            List<File> fileList = Arrays.asList(dir.listFiles());
            for (File file : fileList) {
                String mimeType = getMimeType(file.getAbsolutePath());
                if (!AsanaMedia.MIME_IMAGE.equals(mimeType) && !AsanaMedia.MIME_AUDIO.equals(mimeType)) {
                    // mime type not supported.
                    continue;
                }
                AsanaMedia asanaMedia = new AsanaMedia(asanaId, mimeType, asanaId + File.separator + file.getName());
                asanaMediaList.add(asanaMedia);
            }
        }
        return asanaMediaList;
    }

    /**
     * MimeTypeMap takes the extension from the path and maps it to a MIME type. An unknown or
     * absent extension gives null, which importMedia treats as unsupported.
     */
    private static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }
}

/*
 * Static data access over an ORM EntityManager, fetched from the factory on each call with the
 * given Context. Writes store each entity row first and then its dependent rows: asana media,
 * workout-to-asana links with a per-workout duration, and user workout links. Reads rebuild full
 * objects by attaching media lists and asana lists from those rows, so every Asana returned by the
 * readers carries its media. Preset workouts link asanas by numeric row id and user workouts by
 * text asana id. beginTransaction and commit let callers group writes, as the importer does.
 */
package ru.evvavo.yogapractika;

import android.content.Context;
import android.os.AsyncTask;

import com.umojo.orm.EntityManager;
import com.umojo.orm.EntityManagerFactory;
import com.umojo.orm.core.query.Query;

import java.util.ArrayList;
import java.util.List;

public class DbUtils {
    private static final String TAG = "DbUtils";

    private static EntityManager getEm(Context ctx) {
        return EntityManagerFactory.getEntityManager(ctx);
    }

    public static void beginTransaction(Context ctx) {
        getEm(ctx).beginTransaction();
    }

    public static void commit(Context ctx) {
        getEm(ctx).commit();
    }

    /**
     * Media rows are written after the asana and are found again by the text asana id, not by the
     * asana's row id.
     */
    public static void saveAsana(Context ctx, Asana asana) {
        getEm(ctx).create(asana);
        for (AsanaMedia asanaMedia: asana.getAsanaMediaList()) {
            getEm(ctx).create(asanaMedia);
        }
    }

    private static List<AsanaMedia> getAsanaMedias(Context ctx, String asanaId) {
        return getEm(ctx).createQuery(AsanaMedia.class).where("ASANA_ID").isEqualTo(asanaId).load();
    }

    /**
     * Returns null when no row has this text id; media are loaded only for an asana that was
     * found.
     */
    public static Asana getAsana(Context ctx, String asanaId) {
        Asana asana = getEm(ctx).createQuery(Asana.class).where("ASANA_ID").isEqualTo(asanaId).loadSingle();
        if (asana != null) {
            asana.setAsanaMediaList(getAsanaMedias(ctx, asanaId));
        }
        return asana;
    }

    /**
     * Looks up by numeric row id, then loads the media by the asana's text id.
     */
    public static Asana getAsanaById(Context ctx, long id) {
        Asana asana = getEm(ctx).createQuery(Asana.class).where("ID").isEqualTo(id).loadSingle();
        asana.setAsanaMediaList(getAsanaMedias(ctx, asana.getAsanaId()));
        return asana;
    }

    /**
     * Matches left-side rows whose Russian name starts with this asana's Russian name. For "X" the
     * pattern is "X%", which matches "X" followed by any text.
     */
    public static Asana findLeftAsana(Context ctx, Asana asana) {
        String rus_name = asana.getAsanaRussianName() + "%";
        return getEm(ctx).createQuery(Asana.class).where("NAME_RU").like(rus_name).and("IS_LEFT").isEqualTo(true).loadSingle();
    }

    /**
     * The workout row is created first. Each link row then takes workout.getId(), the asana's
     * numeric row id and the duration set for this workout.
     */
    public static void saveWorkout(Context ctx, Workout workout) {
        getEm(ctx).create(workout);

        for (Asana asana : workout.getAsanaList()) {
            WorkoutToAsanas workoutToAsanas = new WorkoutToAsanas(workout.getId(), asana.getId(), asana.getDuration());
            getEm(ctx).create(workoutToAsanas);
        }

    }

    /**
     * Lists only rows with IS_LEFT false, ordered by NAME, or by NAME_RU when the locale is
     * Russian. Each asana gets its media attached, which costs one extra query per asana.
     */
    public static List<Asana> getAllAsanas(Context ctx) {
        String orderPostfix = "";
        if (Util.isRussianLocale(ctx)) {
            orderPostfix = "_RU";
        }

        Query<Asana> query = getEm(ctx).createQuery(Asana.class).where("IS_LEFT").isEqualTo(false);
        List<Asana> asanaList = query.orderBy("NAME" + orderPostfix, "ASC").load();
        for (Asana asana: asanaList) {
            asana.setAsanaMediaList(getAsanaMedias(ctx, asana.getAsanaId()));
        }
        return asanaList;
    }

    /**
     * Link rows resolve asanas by numeric row id, and the link row's duration is set on each
     * loaded asana. The asanas keep the order in which the link rows load.
     */
    private static void setWorkoutAsanaList(Context ctx, Workout workout) {
        List<WorkoutToAsanas> workoutToAsanases = getEm(ctx).createQuery(WorkoutToAsanas.class).where("WORKOUT_ID").isEqualTo(workout.getId()).load();
        List<Asana> asanaList = new ArrayList<>();
        for (WorkoutToAsanas wa: workoutToAsanases) {
            Asana asana = getAsanaById(ctx, wa.getAsanaId());
            asana.setDuration(wa.getAsanaDuration());
            asanaList.add(asana);
        }
        workout.setAsanaList(asanaList);
    }

    /**
     * Level, pose type and length must all match. The query and the per-workout link lookups run
     * inside one transaction.
     */
    public static List<Workout> getWorkouts(Context ctx, WorkoutParam param) {
        EntityManager em = getEm(ctx);
        em.beginTransaction();
        Query<Workout> query = em.createQuery(Workout.class).
                where("LEVEL").isEqualTo(param.level)
                .and("POSE_TYPE").isEqualTo(param.type)
                .and("IS_LONG").isEqualTo(param.isLong);

        List<Workout> workoutList = query.load();

        for (Workout workout: workoutList) {
            setWorkoutAsanaList(ctx, workout);
        }
        em.commit();
        return workoutList;
    }

    public static Workout getWorkout(Context ctx, long id) {
        Workout workout = getEm(ctx).createQuery(Workout.class).where("ID").isEqualTo(id).loadSingle();
        setWorkoutAsanaList(ctx, workout);
        return workout;
    }

    /**
     * Link rows are deleted before workouts, and media before asanas. UserWorkout rows and their
     * links are not deleted; they refer to asanas by text id and find them again when a later
     * import uses the same ids.
     */
    public static void clearDb(Context ctx) {
        getEm(ctx).deleteAll(WorkoutToAsanas.class);
        getEm(ctx).deleteAll(Workout.class);
        getEm(ctx).deleteAll(AsanaMedia.class);
        getEm(ctx).deleteAll(Asana.class);
        deletePlaylist(ctx);
    }

    /**
     * Callback for getAllAsanasAsync. It receives the asana list on the main thread.
     */
    interface QueryResult {
        void onPostExecute(List<Asana> result);
    }

    /**
     * Runs getAllAsanas in doInBackground, off the main thread, and hands the result to the
     * callback in onPostExecute, which AsyncTask runs on the main thread. The task holds the
     * Context until it finishes.
     */
    private static class QueryAsyncTask extends AsyncTask<Void, Void, List<Asana>> {
        QueryResult queryResult;
        Context ctx;
        public QueryAsyncTask(Context ctx, QueryResult queryResult) {
            this.queryResult = queryResult;
            this.ctx = ctx;
        }

        @Override
        protected List<Asana> doInBackground(Void... params) {
            return getAllAsanas(ctx);
        }

        @Override
        protected void onPostExecute(List<Asana> result) {
            queryResult.onPostExecute(result);
        }
    }

    /**
     * Returns at once; the callback fires later with the loaded list.
     */
    public static void getAllAsanasAsync (Context ctx, QueryResult queryResult) {
        QueryAsyncTask task = new QueryAsyncTask(ctx, queryResult);
        task.execute();
    }

    /**
     * Each track is created as a new row, with no transaction and no duplicate check. Existing
     * tracks are kept, so replacing a playlist needs deletePlaylist first.
     */
    public static void savePlayList(Context ctx, List<MusicTrack> playList) {
        EntityManager em = getEm(ctx);
        for (MusicTrack musicTrack: playList) {
            em.create(musicTrack);
        }
    }

    public static void deletePlaylist(Context ctx) {
        getEm(ctx).deleteAll(MusicTrack.class);
    }

    public static void deleteTrack(Context ctx, MusicTrack track) {
        getEm(ctx).delete(track);
    }

    public static List<MusicTrack> getPlayList(Context ctx) {
        return getEm(ctx).createQuery(MusicTrack.class).load();
    }

    /**
     * Both deletes match on WORKOUT_ID, not on the row ID, and the link rows go first.
     */
    public static void deleteUserWorkout(Context ctx, UserWorkout workout) {
        getEm(ctx).createQuery(UserWorkoutToAsanas.class).where("WORKOUT_ID").isEqualTo(workout.getWorkoutId()).delete();
        getEm(ctx).createQuery(UserWorkout.class).where("WORKOUT_ID").isEqualTo(workout.getWorkoutId()).delete();
    }

    /**
     * Replaces the link rows with the workout's current asana list. The UserWorkout row itself is
     * not written, so only its asanas and durations change.
     */
    public static void updateUserWorkout(Context ctx, UserWorkout workout) {
        getEm(ctx).createQuery(UserWorkoutToAsanas.class).where("WORKOUT_ID").isEqualTo(workout.getWorkoutId()).delete();
        saveUserWorkoutAsanas(ctx, workout);
    }

    /**
     * Links store the text asana id together with the asana's current duration.
     */
    private static void saveUserWorkoutAsanas(Context ctx, UserWorkout workout) {
        for (Asana asana : workout.getAsanaList()) {
            UserWorkoutToAsanas workoutToAsanas = new UserWorkoutToAsanas(workout.getWorkoutId(), asana.getAsanaId(), asana.getDuration());
            getEm(ctx).create(workoutToAsanas);
        }
    }

    public static void saveUserWorkout(Context ctx, UserWorkout workout) {
        getEm(ctx).create(workout);

        saveUserWorkoutAsanas(ctx, workout);
    }

    /**
     * Looks up by row ID. Returns null when absent, otherwise the workout with its asanas
     * attached.
     */
    public static UserWorkout getUserWorkout(Context ctx, long wId) {
        EntityManager em = getEm(ctx);
        UserWorkout workout = em.createQuery(UserWorkout.class)
                .where("ID").isEqualTo(wId)
                .loadSingle();
        if (workout == null) {
            return null;
        } else {
            setUserWorkoutAsanaList(ctx, workout);
        }
        return workout;
    }

    /**
     * Looks up by WORKOUT_ID, not by row ID. Returns null when absent.
     */
    public static UserWorkout getUserWorkoutById(Context ctx, int workoutId) {
        EntityManager em = getEm(ctx);

        UserWorkout workout = em.createQuery(UserWorkout.class)
                .where("WORKOUT_ID").isEqualTo(workoutId)
                .loadSingle();

        if (workout == null) {
            return null;
        } else {
            setUserWorkoutAsanaList(ctx, workout);
        }
        return workout;
    }

    /**
     * Maps a WORKOUT_ID to the row ID, or to -1 when no such workout exists.
     */
    public static long getUserWorkoutDbId(Context ctx, int workoutId) {
        UserWorkout workout = getEm(ctx).createQuery(UserWorkout.class)
                .where("WORKOUT_ID").isEqualTo(workoutId)
                .loadSingle();
        return workout == null ? -1 : workout.getId();
    }

    /**
     * Asanas are resolved by text id through getAsana, in link-row load order. A link to an asana
     * id that is no longer in the database is skipped.
     */
    private static void setUserWorkoutAsanaList(Context ctx, UserWorkout workout) {
        List<UserWorkoutToAsanas> userWorkoutToAsanases = getEm(ctx).createQuery(UserWorkoutToAsanas.class).where("WORKOUT_ID").isEqualTo(workout.getWorkoutId()).load();
        List<Asana> asanaList = new ArrayList<>();
        for (UserWorkoutToAsanas uw: userWorkoutToAsanases) {
            Asana asana = getAsana(ctx, uw.getAsanaId());
            if (asana == null) {
                continue;
            }
            asana.setDuration(uw.getAsanaDuration());
            asanaList.add(asana);
        }
        workout.setAsanaList(asanaList);
    }

    /**
     * Ordered by WORKOUT_ID ascending. The load and all link lookups share one transaction.
     */
    public static List<UserWorkout> getUserWorkouts(Context ctx) {
        EntityManager em = getEm(ctx);
        em.beginTransaction();
        Query<UserWorkout> query = em.createQuery(UserWorkout.class);

        List<UserWorkout> workoutList = query.orderBy("WORKOUT_ID", "ASC").load();

        for (UserWorkout workout: workoutList) {
            setUserWorkoutAsanaList(ctx, workout);
        }
        em.commit();
        return workoutList;
    }

    /**
     * True when at least one UserWorkout row exists.
     */
    public static boolean haveUserWorkouts(Context ctx) {
        EntityManager em = getEm(ctx);
        return em.createQuery(UserWorkout.class).loadCount() > 0;
    }

}

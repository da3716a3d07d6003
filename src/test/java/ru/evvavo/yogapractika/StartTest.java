/*
 * Robolectric tests that drive the app from its splash screen and check what startup leads to.
 * They cover the database import from the expansion file, how the main screen's background reacts
 * to broadcasts, and where its buttons lead. They also cover the mount error, the storage toast,
 * the download screen shown when the expansion file is missing, and whether resource ids resolve
 * back to their names. Each test builds its scenario with the host helpers before starting an
 * activity, then advances the looper with AppHost.run or runUntilStarted so that asynchronous work
 * and animations finish before it asserts.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.AppHost;
import host.ExpansionFile;
import host.Services;
import host.ShadowObbStorageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Context handed to the preference and database helpers, which read the same storage the app
     * writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunImportsWithMediaAndSecondStartSkipsImport() throws Exception {
        AppHost.installed();
        Activity main = AppHost.startToMainScreen().get();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_screen_fragment) instanceof MainFragment);
        assertTrue(PrefUtils.isDbImported(app));
        assertEquals(6, DbUtils.getAllAsanas(app).size());
        Asana left = DbUtils.getAsana(app, "a03");
        // Asana a03 must carry ExpansionFile.IMAGES media entries plus two for each VOICE entry.
        assertEquals(ExpansionFile.IMAGES + 2 * ExpansionFile.VOICE.length, left.getAsanaMediaList().size());
        for (AsanaMedia media : left.getAsanaMediaList()) {
            // Media paths are stored relative to the mount point, so each must resolve to a real
            // file under the mounted expansion file.
            assertTrue(new File(Util.getMountPath(app), media.getPath()).isFile());
        }
        WorkoutParam param = new WorkoutParam();
        param.level = WorkoutParam.LEVEL_INTERMEDIATE;
        assertEquals(2, DbUtils.getWorkouts(app, param).size());
        assertEquals(4, DbUtils.getWorkouts(app, param).get(0).getAsanaList().size());

        ShadowObbStorageManager.reset(); // a new process: the expansion file is mounted again
        // The unchanged counts after this second start are what show that the import is skipped
        // once PrefUtils records it.
        AppHost.startToMainScreen();
        assertEquals(6, DbUtils.getAllAsanas(app).size());
        assertEquals(2, DbUtils.getWorkouts(app, param).size());
    }

    @Test
    public void mainScreenBackgroundFollowsBroadcastsAndButtonsOpenScreens() throws Exception {
        AppHost.installed();
        MainScreenActivity main = AppHost.startToMainScreen().get();
        ImageView back = (ImageView) main.findViewById(R.id.background_image);
        ImageView blur = (ImageView) main.findViewById(R.id.background_image_blurred);
        // The start picks one of two backgrounds, so either is accepted; the blurred drawable must
        // be the partner of whichever was picked.
        int sharp = shadowOf(back.getDrawable()).getCreatedFromResId();
        assertTrue(sharp == R.drawable.back0 || sharp == R.drawable.back1);
        assertEquals(sharp == R.drawable.back0 ? R.drawable.back0_blur : R.drawable.back1_blur,
                shadowOf(blur.getDrawable()).getCreatedFromResId());
        assertEquals(0, blur.getImageAlpha());

        Util.backgroundShiftBroadcast(main, true);
        AppHost.run(1000);
        // The step is derived from 45dp so the test holds at any density; at density 1 it is 45
        // pixels.
        int step = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, main.getResources().getDisplayMetrics());
        // Shifting slides the sharp image one step left and fades the blurred copy fully in (alpha
        // 255).
        assertEquals(-step, back.getPaddingLeft());
        assertEquals(255, blur.getImageAlpha());
        Util.backgroundReturnMainBroadcast(main);
        AppHost.run(1000);
        // Returning to the main screen undoes both the padding and the fade.
        assertEquals(0, back.getPaddingLeft());
        assertEquals(0, blur.getImageAlpha());

        // Parallel arrays: the button at index i must start the activity at index i.
        int[] buttons = {R.id.price_button, R.id.center_button, R.id.schedule_button, R.id.about_button};
        Class<?>[] screens = {PriceActivity.class, CentersActivity.class, ScheduleActivity.class, AboutActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes the recorded intent, so each iteration sees only the
            // activity its own click started.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        main.findViewById(R.id.beginButton).performClick();
        AppHost.run(1000);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_screen_fragment) instanceof LevelFragment);
        // Back returns to MainFragment, whose menu button then opens the asana list.
        main.findViewById(R.id.back_button).performClick();
        AppHost.run(1000);
        main.findViewById(R.id.show_menu_button).performClick();
        AppHost.run(1000);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_screen_fragment) instanceof AsanaListFragment);
    }

    @Test
    public void failedMountShowsMountError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File obb = ExpansionFile.path(app);
        obb.getParentFile().mkdirs();
        // A file exists at the expansion path but is not a zip, so mounting fails instead of a
        // download being offered.
        Files.write(obb.toPath(), "not a zip".getBytes());
        Activity splash = AppHost.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        // A null result means MainScreenActivity was never started within the bound.
        assertNull(AppHost.runUntilStarted(MainScreenActivity.class, 5));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.mount_error).getVisibility());
        assertFalse(PrefUtils.isDbImported(app));
    }

    @Test
    public void storageNotMountedShowsToast() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Activity splash = AppHost.start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(app.getString(R.string.storage_not_available), ShadowToast.getTextOfLatestToast());
        // With storage unavailable, the splash shows only the toast and adds nothing to its
        // container.
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.splash_container)).getChildCount());
    }

    @Test
    public void missingExpansionFileShowsDownloadThatLicenceRefuses() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No expansion file is written here, so the splash must offer the download.
        SplashActivity splash = AppHost.startSplash().get();
        assertTrue(splash.getFragmentManager().findFragmentById(R.id.splash_container) instanceof ObbDownloadFragment);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        DownloadProgressInfo progress = new DownloadProgressInfo();
        progress.mOverallTotal = 120;
        progress.mOverallProgress = 30;
        splash.onDownloadProgress(progress);
        // Progress is a percentage of the overall total: 30 * 100 / 120 = 25.
        assertEquals(25, ((ProgressBar) splash.findViewById(R.id.obb_download_progress)).getProgress());

        // The download never completes, so the main screen is not reached and the splash drops its
        // own fragment and logo.
        assertNull(AppHost.runUntilStarted(MainScreenActivity.class, 5));
        assertNull(splash.getFragmentManager().findFragmentByTag("splash_fragment"));
        assertNull(splash.findViewById(R.id.splash_logo));

        // The splash screen's bindService is recorded as a start too: the alarm must add its own.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // Instantiated only to learn the name of its alarm receiver class.
        ObbDownloaderService service = new ObbDownloaderService();
        // An explicit broadcast to that receiver stands in for the alarm firing.
        app.sendBroadcast(new Intent().setClassName(app, service.getAlarmReceiverClassName()));
        AppHost.run(100);
        assertTrue(Services.startRequested().get(0) instanceof ObbDownloaderService);
    }

    @Test
    public void everyIdResDefinesResolvesToItsTypeAndName() throws Exception {
        // Resolved against the working directory, so the tests must run from the module directory.
        String publicXml = new String(Files.readAllBytes(new File("src/main/res/values/public.xml").toPath()), "UTF-8");
        Set<String> pinned = new HashSet<>();
        // Matches only entries whose type attribute comes before name; others would be missing
        // from the pinned set.
        Matcher m = Pattern.compile("type=\"(\\w+)\" name=\"(\\w+)\"").matcher(publicXml);
        while (m.find()) {
            pinned.add(m.group(1) + "/" + m.group(2));
        }
        Set<String> resolved = new HashSet<>();
        for (Class<?> type : R.class.getClasses()) {
            // Styleable fields are int arrays and attr ids are skipped, so neither is read with
            // getInt.
            if (type == R.styleable.class || type == R.attr.class) {
                continue;
            }
            for (Field field : type.getFields()) {
                String name = type.getSimpleName() + "/" + field.getName();
                try {
                    // getResourceName returns "package:type/name", so equality proves the id maps
                    // back to the same type and name.
                    assertEquals(BuildConfig.APPLICATION_ID + ":" + name, app.getResources().getResourceName(field.getInt(null)));
                    resolved.add(name);
                } catch (Resources.NotFoundException e) {
                    // named in R.java, not defined in res/
                }
            }
        }
        // Equality in both directions: every pinned resource resolves and nothing resolves that is
        // not pinned.
        assertEquals(pinned, resolved);
        // Guards against both sets being empty, for example if the pattern matched nothing.
        assertTrue(resolved.size() > 300);
    }
}

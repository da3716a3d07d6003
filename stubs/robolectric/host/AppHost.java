// Stand-in for the Android system's part in starting the app under Robolectric: storage, expansion file, launching, and letting the looper and clock run.
package host;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;

import de.greenrobot.event.EventBus;

import ru.evvavo.yogapractika.MainScreenActivity;
import ru.evvavo.yogapractika.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    /** External storage mounted and the expansion file laid, as on a device where the app was installed. */
    public static void installed() throws Exception {
        freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ExpansionFile.lay(RuntimeEnvironment.getApplication());
    }

    /** The app's static singletons start empty, as in a new process (Robolectric keeps them between tests). */
    static void freshProcess() throws ReflectiveOperationException {
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Runs the main looper and the clock, step by step, until the next activity is started; returns its intent or null. */
    public static Intent runUntilStarted(Class<? extends Activity> target, int maxSeconds) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int step = 0; step < maxSeconds * 10; step++) {
            Intent intent = app.getNextStartedActivity();
            while (intent != null) {
                if (target.getName().equals(intent.getComponent().getClassName())) {
                    return intent;
                }
                intent = app.getNextStartedActivity();
            }
            run(100);
        }
        return null;
    }

    /** Lets background work finish and the main looper and clock move on by ms. */
    public static void run(long ms) {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Starts the launcher; the services it starts run before it resumes and binds to them. */
    public static ActivityController<SplashActivity> startSplash() throws ClassNotFoundException {
        ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        Services.startRequested();
        return splash.start().postCreate(null).resume().visible();
    }

    /** Starts the launcher activity and follows it until the main screen is up. */
    public static ActivityController<MainScreenActivity> startToMainScreen() {
        start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent main = runUntilStarted(MainScreenActivity.class, 30);
        if (main == null) {
            throw new IllegalStateException("the main screen was not started");
        }
        return start(MainScreenActivity.class, main);
    }
}

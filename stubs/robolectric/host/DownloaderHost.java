// Stand-in for the system's side of the expansion downloader under Robolectric: runs the service the app starts and binds its clients to it.
package host;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.evvavo.yogapractika.ObbDownloaderService;
import ru.evvavo.yogapractika.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

public class DownloaderHost {

    /** Starts the launcher; the downloader service it starts is run before the activity resumes and binds to it. */
    public static ActivityController<SplashActivity> startSplash() {
        ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        runStartedService();
        return splash.start().postCreate(null).resume().visible();
    }

    /** Creates and starts the downloader service the app last started and lets clients bind to it; null when none was started. */
    public static ObbDownloaderService runStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return null;
        }
        ObbDownloaderService service =
                Robolectric.buildService(ObbDownloaderService.class, started).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(started, started.getComponent(), service.onBind(started));
        return service;
    }
}

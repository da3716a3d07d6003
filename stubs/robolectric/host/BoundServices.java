// Stand-in for the system's service manager for a bound service under Robolectric: creates it, hands bindService its binder and delivers started intents to it on the main looper.
package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = "android.app.ContextImpl")
public class BoundServices extends ShadowContextImpl {

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int startId;

    /** Creates the service, as the system does on the first bind, and lets bindService reach its binder. */
    public static <T extends Service> T bindable(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        running.put(type.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), controller.get().onBind(intent));
        return controller.get();
    }

    /** Destroys the running services, as the system does when the app's process ends. */
    public static void stopAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    @Implementation
    protected ComponentName startService(final Intent service) {
        ComponentName name = super.startService(service);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ServiceController<? extends Service> controller = running.get(service.getComponent().getClassName());
                if (controller != null) {
                    controller.get().onStartCommand(service, 0, ++startId);
                }
            }
        });
        return name;
    }
}

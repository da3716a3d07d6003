// Stand-in for the system starting the app's services, which Robolectric only records: builds each requested service, hands it its intent and lets bindService reach it.
package host;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Services {

    /** Starts, in order, every service the app asked for since the last call; returns them. */
    public static List<Service> startRequested() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<Service> started = new ArrayList<>();
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, started.size() + 1).get();
            app.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            started.add(service);
        }
        return started;
    }
}

// Stand-in for the device's Back key in Activity: pops the fragment back stack first, as Android does, where Robolectric only finishes.
package host;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowBackKeyActivity extends ShadowActivity {

    @Implementation
    protected void onBackPressed() {
        FragmentManager fm = realActivity.getFragmentManager();
        if (!fm.isStateSaved() && fm.popBackStackImmediate()) {
            return;
        }
        realActivity.finish();
    }
}

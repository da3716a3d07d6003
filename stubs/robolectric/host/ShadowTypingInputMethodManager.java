// Stand-in for the device's input method: it accepts text while its soft keyboard is shown for a field, which Robolectric never reports.
package host;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@Implements(InputMethodManager.class)
public class ShadowTypingInputMethodManager extends ShadowInputMethodManager {

    @Implementation
    protected boolean isAcceptingText() {
        return isSoftInputVisible();
    }
}

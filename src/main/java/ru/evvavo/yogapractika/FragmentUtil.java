/*
 * Replaces the main screen container with the given fragment, using slide and fade animations. It
 * adds the change to the back stack, so popBackStack brings the previous screen back.
 */
package ru.evvavo.yogapractika;

import android.app.Fragment;
import android.app.FragmentManager;

public class FragmentUtil {

    public static void pushFragment(FragmentManager fm, Fragment fragment) {
        // The animations are given in the order enter, exit, pop-enter, pop-exit.
        fm.beginTransaction()
                .setCustomAnimations(R.animator.slide_forward, R.animator.hide_buttons, android.R.animator.fade_in, R.animator.slide_back)
                .replace(R.id.main_screen_fragment, fragment)
                .addToBackStack(null)
                .commit();
    }
}

/*
 * No-op defaults: the upgrade launcher does nothing, and both resource getters return 0.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;

public abstract class LiteHelper {

    static void startUpgradeActivity(Activity context) {
    }

    static int getGreyButtonResource() {
        return 0;
    }

    static int getTimerSixtyButtonGreyResource() {
        return 0;
    }
}

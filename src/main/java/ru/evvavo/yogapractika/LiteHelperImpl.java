/*
 * Static methods with LiteHelper's signatures, which they hide rather than override, so only calls
 * naming LiteHelperImpl open the sliding upgrade screen and return the grey drawables.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;

public class LiteHelperImpl extends LiteHelper {

    static void startUpgradeActivity(Activity context) {
        context.startActivity(UpgradeActivity.getStartIntent(context));
        context.overridePendingTransition(R.anim.slide_down, 0);
    }

    static int getGreyButtonResource() {
        return R.drawable.grey_button;
    }

    static int getTimerSixtyButtonGreyResource() {
        return R.drawable.timer_sixty_button_grey;
    }
}

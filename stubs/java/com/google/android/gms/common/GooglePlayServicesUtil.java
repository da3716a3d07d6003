// Stand-in for Google Play services' availability check; services are always available here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    // no error code this stand-in returns is user-recoverable
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    // as in Play services: no dialog for a code without a resolution
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return null;
    }
}

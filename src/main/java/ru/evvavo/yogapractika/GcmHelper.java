/*
 * Keeps the push registration id in a private SharedPreferences file named after this class, and
 * checks that Google Play services are available. register starts RegistrationIntentService only
 * when no id is stored, and setRegistrationId stores one. getInstance creates the single instance
 * on first use.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GcmHelper {

    private static final String TAG = "GcmHelper";

    /**
     * Request code passed to the Play services error dialog, under which the activity receives the
     * resolution result.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static GcmHelper instance;
    public static final String PROPERTY_REG_ID = "registration_id";

    public static GcmHelper getInstance() {
        if (null == instance) {
            instance = new GcmHelper();
        }
        return instance;
    }

    public void register(Context context) {
        String regid = getRegistrationId(context);
        // An empty id means none was stored, since getRegistrationId returns an empty string as
        // its default.
        if (regid.isEmpty()) {
            Intent intent = new Intent(context, RegistrationIntentService.class);
            context.startService(intent);
        } else {
            LogDog.logDebug(TAG, "regId is set");
        }
    }

    void setRegistrationId(Context context, String regId) {
        SharedPreferences prefs = GcmHelper.getInstance().getGCMPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // apply writes the change to disk in the background without blocking the caller.
        editor.apply();
    }

    private String getRegistrationId(Context context) {
        String registrationId = getGCMPreferences(context).getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            return "";
        }
        return registrationId;
    }

    public SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(
                GcmHelper.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    public boolean checkPlayServices(Activity activity) {
        // Returns true only when Play services report SUCCESS. For an error the user can resolve,
        // a dialog is shown; any other error is only logged. Both error cases return false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LogDog.logDebug(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}

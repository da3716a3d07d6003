/*
 * Fetches a GCM token from InstanceID on the IntentService worker thread and computes a SHA-256
 * hex checksum over the token joined with REG_SECRET. It then sends the token and checksum to the
 * server through YogaClient.gcmRegister. The token is stored through GcmHelper only when the
 * server's reply has result "ok". If getting the token or the digest throws, the error is printed
 * and this intent ends without registering.
 */
package ru.evvavo.yogapractika;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String REG_SECRET = "YOUR_REG_SECRET";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // The lock covers fetching the token and starting the request, but the callback can
            // run after it is released.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken is a blocking network call, which is why it runs in onHandleIntent's
                // worker thread.
                final String token = instanceID.getToken(SENDER_ID, "GCM");

                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The digest covers the UTF-8 bytes of token, then ":", then REG_SECRET; for token
                // "abc" that is "abc:" followed by REG_SECRET.
                digest.update((token + ":" + REG_SECRET).getBytes("UTF-8"));
                String sum = Util.toHex(digest.digest());

                YogaClient.getInstance().gcmRegister(token, sum, new Callback<YogaClient.RegisterResponse>() {
                    @Override
                    public void success(YogaClient.RegisterResponse registerResponse, Response response) {
                        // Any other result, or a failure, leaves the previously stored
                        // registration id unchanged.
                        if ("ok".equals(registerResponse.result))
                            GcmHelper.getInstance().setRegistrationId(RegistrationIntentService.this, token);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                    }
                });
            }
        } catch (IOException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Turns each non-empty GCM push into a notification that opens NewsActivity. onMessageReceived
 * reads title, image, message and url from the data bundle, defaulting each to an empty string. It
 * passes them to sendNotification, which copies only the non-empty ones into the intent's extras.
 * An empty bundle produces no notification.
 */
package ru.evvavo.yogapractika;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

public class YogaGcmListenerService extends GcmListenerService {
    public static final String TITLE_CODE = "title";
    public static final String IMG_CODE = "image";
    public static final String URL_CODE = "url";
    public static final String BODY_CODE = "body";
    private static final int NOTIFICATION_ID = 2;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        if (!data.isEmpty()) {
            String title = data.getString(TITLE_CODE, "");
            String imgLink = data.getString(IMG_CODE, "");
            // The text arrives under the key "message" but is placed in the intent under
            // BODY_CODE, which is "body".
            String body = data.getString("message", "");
            String link = data.getString(URL_CODE, "");
            sendNotification(title, imgLink, body, link);
        }

    }

    private void sendNotification(String title, String imgLink, String body, String link) {
        Intent newsIntent = new Intent(this, NewsActivity.class);
        // Empty values are skipped, so the opened activity finds a missing extra rather than "".
        if (!title.isEmpty()) {
            newsIntent.putExtra(TITLE_CODE, title);
        }
        if (!imgLink.isEmpty()) {
            newsIntent.putExtra(IMG_CODE, imgLink);
        }
        if (!body.isEmpty()) {
            newsIntent.putExtra(BODY_CODE, body);
        }
        if (!link.isEmpty()) {
            newsIntent.putExtra(URL_CODE, link);
        }
        // NEW_TASK is required to start an activity from a service context. Combined with it,
        // CLEAR_TASK clears any existing task before the activity starts.
        newsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_CANCEL_CURRENT with the fixed request code 0 cancels the previous pending intent,
        // so tapping opens the newest message's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, newsIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Only the title appears, both as the content title and as the big text. The body goes
        // only into the intent.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notify)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // With the fixed id 2, each new message replaces the previous notification instead of
        // adding another.
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}

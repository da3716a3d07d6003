/*
 * Robolectric tests for push registration and for pushed news. Before each test the push URL
 * system property points at the local StudioServer, so registration talks to it; one test swaps in
 * its own HTTP server, which refuses. The news tests start YogaGcmListenerService with the message
 * extras and read the notification it posts through the shadow NotificationManager. They then send
 * the notification's content intent and check the NewsActivity it opens.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import host.AppHost;
import host.Services;
import host.StudioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pushServer() throws Exception {
        System.setProperty("yoga.push_url", "http://127.0.0.1:" + StudioServer.forApp().port());
    }

    @Test
    public void mainScreenRegistersOnceWithThePushServer() throws Exception {
        AppHost.installed();
        AppHost.startToMainScreen();
        // Starting the main screen must request RegistrationIntentService as its first service.
        assertTrue(Services.startRequested().get(0) instanceof RegistrationIntentService);
        // Registration finishes asynchronously, so the clock runs in 100 ms steps, at most 100 of
        // them, until an id is stored.
        for (int i = 0; i < 100 && regId().isEmpty(); i++) {
            AppHost.run(100);
        }
        assertEquals(InstanceID.getInstance(app).getToken("", "GCM"), regId());
        assertTrue(StudioServer.forApp().registered.contains(regId()));

        // A second main screen, started while an id is stored, must request no further service, so
        // registration happens only once.
        AppHost.start(MainScreenActivity.class, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registrationSendsTheTokensHashAndARefusalStoresNothing() throws Exception {
        final List<String> sent = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler records "path body" for each request and always answers with an error
        // result.
        server.createContext("/", e -> {
            sent.add(e.getRequestURI().getPath() + " " + new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"result\":\"error\"}".getBytes(StandardCharsets.UTF_8);
            e.sendResponseHeaders(200, body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        server.start();
        System.setProperty("yoga.push_url", "http://127.0.0.1:" + server.getAddress().getPort());
        GcmHelper.getInstance().register(app);
        Services.startRequested();
        // First waits for the request to arrive, then gives the app ten short rounds of real time
        // and clock to handle the refusal.
        for (int i = 0; i < 100 && sent.isEmpty(); i++) {
            AppHost.run(100);
        }
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            AppHost.run(100);
        }
        server.stop(0);

        String token = InstanceID.getInstance(app).getToken("", "GCM");
        // The body carries s=, the SHA-256 of the token, a colon and a fixed suffix, written as 64
        // lowercase hex digits; %064x keeps the leading zeros that the BigInteger value alone
        // would drop.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((token + ":YOUR_REG_SECRET").getBytes(StandardCharsets.UTF_8));
        assertEquals("[/reg_app_2/" + token + " s=" + String.format("%064x", new BigInteger(1, hash)) + "]", sent.toString());
        // An error answer leaves no id in the preferences.
        assertEquals("", regId());
    }

    @Test
    public void pushedMessageNotifiesAndOpensTheNewsWithItsImageAndLink() throws Exception {
        File png = new File(app.getCacheDir(), "news.png");
        // A 4 by 3 PNG in the cache dir, sent by its file URI as the image extra; a width of 4
        // later shows that the news screen decoded this file.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        deliver(new Intent().putExtra("title", "Новый класс").putExtra("image", png.toURI().toString())
                .putExtra("message", "Открыт зал").putExtra("url", "https://studio.example/news"));
        Activity a = openNotification();

        assertEquals("Новый класс", ((TextView) a.findViewById(R.id.news_title)).getText().toString());
        assertEquals("Открыт зал", ((TextView) a.findViewById(R.id.news_message)).getText().toString());
        ImageView image = (ImageView) a.findViewById(R.id.news_image);
        // The image loads asynchronously, so the clock runs in 100 ms steps, up to 50 of them,
        // until a drawable appears.
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            AppHost.run(100);
        }
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        a.findViewById(R.id.news_url).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://studio.example/news", browser.getDataString());
    }

    @Test
    public void emptyMessagePostsNothingAndNewsWithoutALinkHidesIt() throws Exception {
        // A message without extras posts no notification; a message with only a title still posts
        // one, and the news screen then hides the link view.
        deliver(new Intent());
        assertEquals(0, notifications().size());
        deliver(new Intent().putExtra("title", "Без ссылки"));
        Activity a = openNotification();
        assertEquals("Без ссылки", ((TextView) a.findViewById(R.id.news_title)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.news_url).getVisibility());
    }

    @Test
    public void notificationActivityClosesAtOnce() {
        // This activity finishes as soon as it is started.
        assertTrue(AppHost.start(NotificationActivity.class, null).get().isFinishing());
    }

    private String regId() {
        // Returns "" while no id is stored.
        return GcmHelper.getInstance().getGCMPreferences(app).getString(GcmHelper.PROPERTY_REG_ID, "");
    }

    /** Play services' part: the pushed message's extras arrive in an intent that starts the listener. */
    private void deliver(Intent message) throws Exception {
        app.startService(message.setClass(app, YogaGcmListenerService.class));
        Services.startRequested();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Taps the only notification and starts the activity it opens. */
    private Activity openNotification() throws Exception {
        // Exactly one notification must be posted; its content PendingIntent is sent, and the
        // NewsActivity start it queues is picked up.
        assertEquals(1, notifications().size());
        Notification n = notifications().getAllNotifications().get(0);
        n.contentIntent.send();
        return AppHost.start(NewsActivity.class, AppHost.runUntilStarted(NewsActivity.class, 1)).get();
    }
}

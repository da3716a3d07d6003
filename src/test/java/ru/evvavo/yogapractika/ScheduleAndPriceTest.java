/*
 * Robolectric tests for the schedule and price screens, which fetch data through YogaClient from
 * the URL in the yoga.api_url system property and keep copies in the app's cache dir. useUrl
 * points that property at the local StudioServer, at a closed port to model an unreachable server,
 * or at a per-test HttpServer, and drops YogaClient's singleton so the change takes effect.
 * waitFor runs the clock until a view reaches a given state. texts reads what the schedule shows
 * by building every row through the adapter, and page reads the HTML handed to the price web view.
 * Tests cover server data, the weekday and center filters, template filling, cache fallback and
 * the error views.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.AppHost;
import host.StudioServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleAndPriceTest {
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so index 0
     * of both arrays is unused.
     */
    private static final String[] DAYS = {"", "Воскресенье", "Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота"};
    private static final int[] TABS = {0, R.id.domingo, R.id.lunes, R.id.martes, R.id.miercoles, R.id.jueves, R.id.viernes, R.id.sabado};
    /**
     * Centers listed by the local server's schedule, in the order the screen shows them and the
     * center dialog offers them.
     */
    private static final List<String> CENTERS = Arrays.asList("Практика на Чистых прудах", "Практика на Соколе", "Практика на Таганке");
    /**
     * Read once per test instance; tests pick tabs relative to the current weekday.
     */
    private final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

    @Before
    @After
    public void useServer() throws Exception {
        useUrl("http://127.0.0.1:" + StudioServer.forApp().port());
    }

    @Test
    public void scheduleShowsTheServersCentersWithTodaysTab() throws Exception {
        AppHost.installed();
        AppHost.startToMainScreen().get().findViewById(R.id.schedule_button).performClick();
        Activity a = AppHost.start(ScheduleActivity.class, AppHost.runUntilStarted(ScheduleActivity.class, 5)).get();
        waitFor(() -> a.findViewById(R.id.schedule_list).getVisibility() == View.VISIBLE);

        assertEquals(CENTERS, texts(a, R.id.title));
        assertTrue(texts(a, R.id.center_address).contains("Москва, Мясницкая ул., 40"));
        assertTrue(texts(a, R.id.center_phone).contains("+7 495 000-00-01"));
        assertEquals("Чистые пруды", texts(a, R.id.metro_layout).get(0));
        // Today's tab is selected on start and drawn in white.
        assertEquals(Color.WHITE, ((TextView) a.findViewById(TABS[today])).getCurrentTextColor());
        assertDates(a, DAYS[today]);
        assertTrue(texts(a, R.id.maestro).contains("Анна Петрова"));
        assertTrue(texts(a, R.id.class_type).contains("Хатха-йога"));
        List<String> notes = texts(a, R.id.class_note);
        // Notes are read per row, and null marks a row whose note view is hidden; so at least one
        // row must show a note and at least one must hide it.
        assertTrue(notes.contains("Возьмите свой коврик") && notes.contains(null));
    }

    @Test
    public void weekdayTabsAndCenterButtonFilter() throws Exception {
        Activity a = AppHost.start(ScheduleActivity.class, null).get();
        waitFor(() -> a.findViewById(R.id.schedule_list).getVisibility() == View.VISIBLE);
        // Wraps Saturday round to Sunday: 7 % 7 + 1 = 1, while Tuesday, 3, gives 4.
        int tomorrow = today % 7 + 1;
        a.findViewById(TABS[tomorrow]).performClick();
        a.findViewById(TABS[today]).performClick();
        // After tapping tomorrow's tab and then today's, the rows are expected to show tomorrow's
        // weekday.
        assertDates(a, DAYS[tomorrow]);

        a.findViewById(R.id.center_select).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog offers the all option first and then the centers, so item 3 is the third
        // center.
        assertArrayEquals(new CharSequence[]{a.getString(R.string.all), CENTERS.get(0), CENTERS.get(1), CENTERS.get(2)},
                shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(3);
        assertEquals(CENTERS.get(2), ((Button) a.findViewById(R.id.center_select)).getText().toString());
        assertEquals(Arrays.asList(CENTERS.get(2)), texts(a, R.id.title));
    }

    @Test
    public void weekdayFilterHidesDatesThatOnlyALaterCenterLists() throws Exception {
        // Two cached centers: both list a Monday date, and the second also lists a Saturday date
        // that the first does not.
        String json = "[" + center("Центр 1", "14.12.2026", "Понедельник", "17.12.2026", "Четверг") + ","
                + center("Центр 2", "14.12.2026", "Понедельник", "19.12.2026", "Суббота") + "]";
        java.nio.file.Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "schedule.json").toPath(),
                json.getBytes("UTF-8"));
        // With the server unreachable, the screen has only this cache to show.
        useUrl(closedPort());
        Activity a = AppHost.start(ScheduleActivity.class, null).get();
        // Taps today's tab and then Monday's, unless today is already Monday, in which case Monday
        // is shown from the start.
        if (today != Calendar.MONDAY) {
            a.findViewById(TABS[today]).performClick();
            a.findViewById(TABS[Calendar.MONDAY]).performClick();
        }
        // Every date row must name Monday, so the Thursday and Saturday entries stay hidden.
        assertDates(a, DAYS[Calendar.MONDAY]);
    }

    private static String center(String name, String date1, String day1, String date2, String day2) {
        // Builds one center's JSON with an empty address, phones and stations and two schedule
        // dates, each holding one 08:00 class on the given weekday.
        return "{\"CENTER_NAME\":\"" + name + "\",\"CENTER_ADDRESS\":\"\",\"CENTER_PHONES\":\"\",\"CENTER_STATIONS\":[],\"RASP\":{"
                + "\"" + date1 + "\":[{\"TIME\":\"08:00\",\"WEEKDAY\":\"" + day1 + "\",\"CLASS\":\"Хатха-йога\",\"PERSON\":\"\",\"NOTE\":\"\"}],"
                + "\"" + date2 + "\":[{\"TIME\":\"08:00\",\"WEEKDAY\":\"" + day2 + "\",\"CLASS\":\"Хатха-йога\",\"PERSON\":\"\",\"NOTE\":\"\"}]}}";
    }

    @Test
    public void priceFillsTheTemplateFromTheServer() throws Exception {
        AppHost.installed();
        AppHost.startToMainScreen().get().findViewById(R.id.price_button).performClick();
        Activity a = AppHost.start(PriceActivity.class, AppHost.runUntilStarted(PriceActivity.class, 5)).get();
        waitFor(() -> a.findViewById(R.id.price_webview).getVisibility() == View.VISIBLE);

        String page = page(a);
        // No {{ placeholder may remain once every key the server sends is filled in; if the check
        // fails, the message shows the page.
        assertFalse(page, page.contains("{{"));
        assertTrue(page.contains("5500") && page.contains("45000") && page.contains("1800"));
        // price_activity is GONE once the web view is visible.
        assertEquals(View.GONE, a.findViewById(R.id.price_activity).getVisibility());
    }

    @Test
    public void priceWithoutAKeyLeavesThatKeysPlaceholders() throws Exception {
        // The stub price JSON is read from a path relative to the working directory.
        String json = new String(Files.readAllBytes(Paths.get("stubs/robolectric/host/studio/price.json")), StandardCharsets.UTF_8);
        // Removing the lunch_4 entry should leave only that key's placeholder unfilled, while the
        // lunch_1 placeholder and the value 5500 are still filled.
        byte[] body = json.replace(",\"lunch_4\":[1400,1800]", "").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Serves only the price JSON path; the server is stopped in finally even when an assertion
        // fails.
        server.createContext("/webview/price.json", e -> {
            e.sendResponseHeaders(200, body.length);
            e.getResponseBody().write(body);
            e.close();
        });
        server.start();
        try {
            useUrl("http://127.0.0.1:" + server.getAddress().getPort());
            Activity a = AppHost.start(PriceActivity.class, null).get();
            waitFor(() -> a.findViewById(R.id.price_webview).getVisibility() == View.VISIBLE);
            String page = page(a);
            assertTrue(page, page.contains("{{ lunch_4_e }}") && page.contains("5500") && !page.contains("{{ lunch_1_e }}"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreadableScheduleCacheGivesWayToTheServerOrTheErrorView() throws Exception {
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "schedule.json");
        // An empty cache file with no reachable server must end in the error view rather than a
        // list.
        Files.write(cache.toPath(), new byte[0]);
        useUrl(closedPort());
        Activity failed = AppHost.start(ScheduleActivity.class, null).get();
        waitFor(() -> failed.findViewById(R.id.schedule_load_error).getVisibility() == View.VISIBLE);

        // Truncated JSON in the cache; with the server reachable, the list must come from the
        // server instead.
        Files.write(cache.toPath(), "[{\"CENTER_NAME\":".getBytes(StandardCharsets.UTF_8));
        useUrl("http://127.0.0.1:" + StudioServer.forApp().port());
        Activity a = AppHost.start(ScheduleActivity.class, null).get();
        waitFor(() -> a.findViewById(R.id.schedule_list).getVisibility() == View.VISIBLE);
        assertEquals(CENTERS, texts(a, R.id.title));
    }

    @Test
    public void cachedPagesShowWhenTheServerDoesNotAnswer() throws Exception {
        Activity price = AppHost.start(PriceActivity.class, null).get();
        Activity schedule = AppHost.start(ScheduleActivity.class, null).get();
        // The first pass loads both screens from the server, which writes price.html and
        // schedule.json to the cache.
        waitFor(() -> new File(price.getCacheDir(), "price.html").length() > 0
                && new File(schedule.getCacheDir(), "schedule.json").length() > 0);
        String page = page(price);

        useUrl(closedPort());
        Activity price2 = AppHost.start(PriceActivity.class, null).get();
        Activity schedule2 = AppHost.start(ScheduleActivity.class, null).get();
        // Two seconds of clock with the server unreachable before the screens are checked.
        for (int i = 0; i < 20; i++) {
            AppHost.run(100);
        }
        // Compared after trim, so the cached page and the served page may differ only in
        // surrounding whitespace.
        assertEquals(page.trim(), page(price2).trim());
        assertEquals(View.GONE, price2.findViewById(R.id.price_load_error).getVisibility());
        assertEquals(CENTERS, texts(schedule2, R.id.title));
        assertEquals(View.GONE, schedule2.findViewById(R.id.schedule_load_error).getVisibility());
    }

    @Test
    public void errorViewsWithNeitherServerNorCache() throws Exception {
        useUrl(closedPort());
        Activity price = AppHost.start(PriceActivity.class, null).get();
        Activity schedule = AppHost.start(ScheduleActivity.class, null).get();
        waitFor(() -> price.findViewById(R.id.price_load_error).getVisibility() == View.VISIBLE
                && schedule.findViewById(R.id.schedule_load_error).getVisibility() == View.VISIBLE);
        // The content layouts stay hidden while the error views show.
        assertEquals(View.GONE, price.findViewById(R.id.price_activity).getVisibility());
        assertEquals(View.GONE, schedule.findViewById(R.id.schedule_activity).getVisibility());
    }

    /** YogaClient keeps its adapter in a singleton: drop it so the next use reads the setting. */
    private static void useUrl(String url) throws Exception {
        System.setProperty("yoga.api_url", url);
        // The static field named instance is cleared through reflection, so YogaClient builds a
        // new adapter for its next request.
        Field instance = YogaClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static String closedPort() throws Exception {
        // The socket closes as the try block exits, so the URL names a loopback port that had
        // nothing listening once it was freed.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** Lets Retrofit's thread and the main looper run until the condition holds (10 s at most). */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        // Returns as soon as the condition holds; otherwise the final check fails with "timed
        // out".
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHost.run(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static String page(Activity a) {
        // The HTML most recently passed to loadDataWithBaseURL.
        return shadowOf((WebView) a.findViewById(R.id.price_webview)).getLastLoadDataWithBaseURL().data;
    }

    /** Per list row holding view id: its texts, or null when it is hidden. */
    private static List<String> texts(Activity a, int id) {
        ListView list = (ListView) a.findViewById(R.id.schedule_list);
        List<String> out = new ArrayList<>();
        // Rows are built fresh through the adapter, so off-screen rows count too; rows without the
        // id add no entry at all.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View v = row.findViewById(id);
            if (v != null) {
                boolean shown = true;
                // A view counts as shown only if it and every ancestor below the row are VISIBLE;
                // the row's own visibility is not checked.
                for (View p = v; p != row; p = (View) p.getParent()) {
                    shown &= p.getVisibility() == View.VISIBLE;
                }
                out.add(shown ? text(v) : null);
            }
        }
        return out;
    }

    private static String text(View v) {
        // Joins this view's text, if any, with its descendants' texts depth first: a layout with
        // children reading "A" and "B" gives "AB".
        String s = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += text(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private static void assertDates(Activity a, String weekday) {
        List<String> dates = texts(a, R.id.date);
        assertFalse(dates.isEmpty());
        for (String date : dates) {
            // Each date must read "<weekday> dd.mm.yyyy"; the weekday goes into the pattern
            // unescaped, which the Russian day names allow.
            assertTrue(date, date.matches(weekday + " \\d\\d\\.\\d\\d\\.\\d{4}"));
        }
    }
}

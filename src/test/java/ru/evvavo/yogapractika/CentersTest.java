/*
 * Robolectric tests for the centers map screen. Every child of the map view after the first is a
 * marker ImageView tagged with its YPCenter. Tests open CentersActivity either from the main
 * screen's center button or directly, then tap markers, price tabs and back controls and read the
 * results through helpers. A marker's state is checked by the drawable resource it was created
 * from and by the end scale of its running animation. The tab indicator's position is found by
 * drawing TabStrip onto a shadow canvas and reading the last rectangle drawn.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CentersTest {
    private static final String SADOVAYA = "Центр на Садовой", LESNAYA = "Центр на Лесной";

    @Test
    public void centerButtonOpensTheMapWithEveryCenterAndAllSelected() throws Exception {
        AppHost.installed();
        AppHost.startToMainScreen().get().findViewById(R.id.center_button).performClick();
        // The click only queues the intent; runUntilStarted returns that intent so the activity
        // can be started with it.
        Activity a = AppHost.start(CentersActivity.class, AppHost.runUntilStarted(CentersActivity.class, 5)).get();
        float dp = a.getResources().getDisplayMetrics().density;

        // With the all tab selected, each of the four centers has a marker.
        assertEquals(Arrays.asList(SADOVAYA, LESNAYA, "Центр на Речной", "Центр на Парковой"), names(a));
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) pointers(a).get(1).getLayoutParams();
        // Marker positions are given in dp, converted with the display density and rounded: at a
        // density of 1.5 the second marker would sit 270 px from the left and 135 px from the top.
        assertEquals(Math.round(180 * dp), p.leftMargin);
        assertEquals(Math.round(90 * dp), p.topMargin);
        assertEquals(R.drawable.centers_map_marker, res(pointers(a).get(1)));
        // The selected tab is drawn in tab_title_on; the others use tab_title, as the next test
        // checks after switching tabs.
        assertEquals(a.getResources().getColor(R.color.tab_title_on), text(a, R.id.centers_all).getCurrentTextColor());
        assertIndicatorUnder(a, R.id.centers_all);
    }

    @Test
    public void priceTabsFilterMoveTheIndicatorAndClearTheSelection() {
        Activity a = AppHost.start(CentersActivity.class, null).get();
        // A marker is selected first so the test can see that switching tabs clears the selection.
        pointers(a).get(0).performClick();
        a.findViewById(R.id.centers_standard).performClick();
        // The standard tab keeps only Лесная and Парковая and drops the markers of the econom
        // centers.
        assertEquals(Arrays.asList(LESNAYA, "Центр на Парковой"), names(a));
        assertIndicatorUnder(a, R.id.centers_standard);
        // With no marker selected, the info panel shows the reference service title.
        assertEquals(a.getString(R.string.ref_service), text(a, R.id.center_title).getText().toString());
        assertEquals(a.getResources().getColor(R.color.tab_title), text(a, R.id.centers_all).getCurrentTextColor());

        a.findViewById(R.id.centers_econom).performClick();
        assertEquals(Arrays.asList(SADOVAYA, "Центр на Речной"), names(a));
        assertIndicatorUnder(a, R.id.centers_econom);
        a.findViewById(R.id.centers_all).performClick();
        // The all tab brings back all four markers.
        assertEquals(4, names(a).size());
    }

    @Test
    public void tappedMarkerGrowsAndShowsItsCenterUntilAnotherOrATab() {
        Activity a = AppHost.start(CentersActivity.class, null).get();
        ImageView first = pointers(a).get(0), second = pointers(a).get(1);
        first.performClick();
        assertEquals(R.drawable.centers_map_marker_up, res(first));
        // A selected marker grows to 1.3 times its size; a deselected one animates back to 1.
        assertEquals(1.3f, endScale(first), 0.001f);
        assertEquals(SADOVAYA, text(a, R.id.center_title).getText().toString());
        assertEquals("+7 (000) 000-00-01", text(a, R.id.info_line_bottom).getText().toString());
        assertEquals(R.drawable.ic_marker, res((ImageView) a.findViewById(R.id.info_icon_top)));
        text(a, R.id.info_line_top).performClick();
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // Tapping the address line starts ACTION_VIEW with a geo URI whose query is the selected
        // center's address.
        assertEquals("geo:0,0?q=ул. Садовая, 1", maps.getData().getScheme() + ":" + maps.getData().getSchemeSpecificPart());

        second.performClick();
        assertEquals(R.drawable.centers_map_marker, res(first));
        assertEquals(1f, endScale(first), 0.001f);
        assertEquals(R.drawable.centers_map_marker_up, res(second));
        assertEquals(LESNAYA, text(a, R.id.center_title).getText().toString());
        assertEquals("ул. Лесная, 12", text(a, R.id.info_line_top).getText().toString());

        // Switching tabs resets the panel to the service's own site, phone number and logo, and
        // the top line stops being clickable.
        a.findViewById(R.id.centers_econom).performClick();
        assertEquals(a.getString(R.string.ref_service), text(a, R.id.center_title).getText().toString());
        assertEquals(a.getString(R.string.site), text(a, R.id.info_line_top).getText().toString());
        assertEquals(a.getString(R.string.phone_number), text(a, R.id.info_line_bottom).getText().toString());
        assertEquals(R.drawable.centers_map_logo, res((ImageView) a.findViewById(R.id.info_logo)));
        assertEquals(R.drawable.ic_www, res((ImageView) a.findViewById(R.id.info_icon_top)));
        assertFalse(a.findViewById(R.id.info_line_top).hasOnClickListeners());
    }

    @Test
    public void backAndTheBackButtonCloseWithSlideBack() {
        Activity a = AppHost.start(CentersActivity.class, null).get();
        a.findViewById(R.id.back_button).performClick();
        Activity b = AppHost.start(CentersActivity.class, null).get();
        b.onBackPressed();
        // Both ways of leaving finish the activity with the slide_back exit animation.
        for (Activity x : new Activity[]{a, b}) {
            assertTrue(x.isFinishing());
            assertEquals(R.anim.slide_back, shadowOf(x).getPendingTransitionExitAnimationResourceId());
        }
    }

    private static List<ImageView> pointers(Activity a) {
        ViewGroup map = (ViewGroup) a.findViewById(R.id.metro_map);
        List<ImageView> out = new ArrayList<>();
        // Index 0 is skipped; markers are taken from index 1 onward.
        for (int i = 1; i < map.getChildCount(); i++) {
            out.add((ImageView) map.getChildAt(i));
        }
        return out;
    }

    private static List<String> names(Activity a) {
        List<String> out = new ArrayList<>();
        for (ImageView p : pointers(a)) {
            out.add(((YPCenter) p.getTag()).getName());
        }
        return out;
    }

    private static TextView text(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    private static int res(ImageView v) {
        // Markers are compared by the drawable resource id their image was created from, not by
        // pixels.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /** The scale the pointer's current animation ends at. */
    private static float endScale(View v) {
        Animation anim = v.getAnimation();
        // Initializing with the view's size, starting at time 0 and asking for the transformation
        // at the full duration gives the animation's final state.
        anim.initialize(v.getWidth(), v.getHeight(), 0, 0);
        anim.setStartTime(0);
        Transformation t = new Transformation();
        anim.getTransformation(anim.getDuration(), t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        // m[0] is the matrix's horizontal scale factor, for example 1.3 for a selected marker.
        return m[0];
    }

    /** Lets the indicator's slide finish, then finds where TabStrip draws it. */
    private static void assertIndicatorUnder(Activity a, int tabId) {
        AppHost.run(500);
        Canvas canvas = new Canvas();
        a.findViewById(R.id.tab_strip).draw(canvas);
        View tab = a.findViewById(tabId);
        // A positive width rules out a tab that is not laid out yet, whose left and right would
        // both be 0 and could match by accident.
        assertTrue(tab.getWidth() > 0);
        // The indicator is the last rectangle TabStrip draws; its edges must match the tab's edges
        // within half a pixel.
        assertEquals(tab.getLeft(), shadowOf(canvas).getLastDrawnRect().left, 0.5f);
        assertEquals(tab.getRight(), shadowOf(canvas).getLastDrawnRect().right, 0.5f);
    }
}

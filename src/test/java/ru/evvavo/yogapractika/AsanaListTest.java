/*
 * Robolectric tests, run under the "ru" resource qualifier with a typing input method shadow, for
 * the asana list fragment that the main screen's menu button opens. setUp installs the app, brings
 * up MainScreenActivity and lets a second of clock run. Each test then opens the list through
 * openList and drives it with clicks, text changes and synthetic touch events. Every step that
 * starts an animation or a filter is followed by AppHost.run, so the clock moves on before views
 * are checked. The helpers read rows through the adapter or through visible children, and check
 * the expanded, collapsed and background states.
 */
package ru.evvavo.yogapractika;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AppHost;
import host.ShadowTypingInputMethodManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru", shadows = ShadowTypingInputMethodManager.class)
public class AsanaListTest {

    /**
     * Expected titles in the order the list shows them, which is alphabetical; the search tests
     * compare filtered results with parts of this list.
     */
    private static final List<String> ALL = Arrays.asList("Адхо Мукха Шванасана", "Врикшасана",
            "Тадасана", "Уткатасана", "Уттанасана", "Шавасана");

    private MainScreenActivity main;

    @Before
    public void setUp() throws Exception {
        AppHost.installed();
        main = AppHost.startToMainScreen().get();
        AppHost.run(1000);
    }

    @Test
    public void menuButtonShowsSortedAsanasWithoutLeftTwins() {
        View menu = main.findViewById(R.id.show_menu_button);
        openList();
        // While the list is open the menu button is hidden but keeps its space (INVISIBLE, not
        // GONE).
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertTrue(shown() instanceof AsanaListFragment);
        // An open list shifts the background by 45 px of left padding and shows the blurred copy
        // fully opaque; hiding the list returns both values to 0.
        assertBackground(45, 255);
        assertEquals(ALL, names());
        View row = list().getChildAt(0);
        assertEquals(ALL.get(0), ((TextView) row.findViewById(R.id.asana_item_title)).getText().toString());
        ImageView preview = (ImageView) row.findViewById(R.id.asana_item_preview);
        // The first row's preview is decoded from 3.jpg in the a06 folder under the mount path.
        assertEquals(Util.getMountPath(main) + "/a06/3.jpg",
                shadowOf(((BitmapDrawable) preview.getDrawable()).getBitmap()).getCreatedFromPath());
        assertEquals(View.GONE, row.findViewById(R.id.small_timer).getVisibility());
    }

    @Test
    public void searchKeepsNamePrefixInAnyCaseAndClearShowsAll() {
        openList();
        EditText search = (EditText) main.findViewById(R.id.search_field);
        // Matching is by the start of the name and ignores case: "уТ" keeps only the two names
        // that start with "Ут".
        search.setText("уТ");
        assertEquals(Arrays.asList("Уткатасана", "Уттанасана"), names());
        // The clear button both empties the field and restores the full list.
        main.findViewById(R.id.search_text_clear).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(ALL, names());
        // "ш" keeps only Шавасана; in Адхо Мукха Шванасана the "Шв" starts a later word, not the
        // name, so that name is filtered out.
        search.setText("ш");
        assertEquals(Arrays.asList("Шавасана"), names());
        search.setText("");
        assertEquals(ALL, names());
    }

    @Test
    public void rowTapExpandsGalleryAndTapTitleOrScrollCollapses() throws Exception {
        openList();
        // Tapping a collapsed row expands it into a gallery with one page per picture, three for
        // the first asana here; a second tap, a tap on the expanded title, or a scroll of the list
        // each collapse it.
        View row = tapRow(0);
        assertExpanded(row, 3);
        tapRow(0);
        assertCollapsed(row);
        tapRow(0);
        row.findViewById(R.id.asana_expanding_title).performClick();
        assertCollapsed(row);
        tapRow(0);
        scroll();
        assertCollapsed(row);

        File movies = main.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        File pictures = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Adding a movie and a picture named after the asana's folder to the app's external Movies
        // and Pictures dirs makes the gallery grow from three pages to four.
        assertTrue(new File(movies, "a06.mp4").createNewFile() && new File(pictures, "a06.jpg").createNewFile());
        assertExpanded(tapRow(0), 4);
    }

    @Test
    public void hideButtonHidesKeyboardReturnsBackgroundAndPops() {
        openList();
        EditText search = (EditText) main.findViewById(R.id.search_field);
        // The field must hold focus for showSoftInput to make the shadow keyboard visible.
        search.requestFocus();
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(search, 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        main.findViewById(R.id.hideMenuButton).performClick();
        // The hide button's effects are checked only after a second of clock, which lets the
        // fragment pop and the background return.
        AppHost.run(1000);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertBackground(0, 0);
        assertTrue(shown() instanceof MainFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.show_menu_button).getVisibility());
    }

    @Test
    public void galleryWithoutPageIndicatorIgnoresAFling() {
        // The gallery gets an empty pictures layout and never a page indicator; a leftward drag of
        // 400 px over 20 ms must leave it unscrolled.
        GalleryScrollView gallery = new GalleryScrollView(main);
        gallery.setPicsLayout(new LinearLayout(main));
        long t = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 10, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 10, 0));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 10, 0));
        assertEquals(0, gallery.getScrollX());
    }

    private void openList() {
        main.findViewById(R.id.show_menu_button).performClick();
        AppHost.run(1000);
    }

    private Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.main_screen_fragment);
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.asanas_list);
    }

    private List<String> names() {
        // Lets the search filter's result reach the adapter before the names are read.
        AppHost.run(100);
        ListView list = list();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built through the adapter with no recycled view, so every item counts,
            // including items scrolled off screen.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.asana_item_title)).getText().toString());
        }
        return names;
    }

    private View tapRow(int position) {
        ListView list = list();
        // getChildAt uses the same index as the adapter position, which matches only while the
        // list is at its top.
        View row = list.getChildAt(position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.run(500);
        // The same view is returned so that later assertions inspect the row that was tapped.
        return row;
    }

    private void scroll() {
        ListView list = list();
        long t = SystemClock.uptimeMillis();
        // An upward drag of 200 px in two moves over 150 ms; the test expects it to collapse an
        // expanded row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
        AppHost.run(1000);
    }

    private static void assertExpanded(View row, int pages) {
        assertEquals(View.VISIBLE, row.findViewById(R.id.asana_expanding_layout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.asana_collapsing_layout).getVisibility());
        // The pictures layout and the page indicator must report the same page count.
        assertEquals(pages, ((ViewGroup) row.findViewById(R.id.asana_pics_layout)).getChildCount());
        assertEquals(pages, ((PageIndicatorView) row.findViewById(R.id.page_indicator)).getPagesNum());
    }

    private static void assertCollapsed(View row) {
        assertEquals(View.GONE, row.findViewById(R.id.asana_expanding_layout).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.asana_collapsing_layout).getVisibility());
        // Collapsing removes the gallery's picture views rather than only hiding them.
        assertEquals(0, ((ViewGroup) row.findViewById(R.id.asana_pics_layout)).getChildCount());
    }

    private void assertBackground(int shift, int blur) {
        assertEquals(shift, main.findViewById(R.id.background_image).getPaddingLeft());
        assertEquals(blur, ((ImageView) main.findViewById(R.id.background_image_blurred)).getImageAlpha());
    }
}

/*
 * Robolectric tests that reach the About screen from the main screen through AppHost. They check
 * the version text, the intent each button starts, and the enter and exit animations. They also
 * check that the licence WebView loads its page and keeps link taps from leaving it. Each test
 * sets up the installed app and opens About afresh.
 */
package ru.evvavo.yogapractika;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Checks that the main screen's about button sets the slide_down enter animation, then starts
     * About through AppHost.
     */
    private static AboutActivity openAbout() throws Exception {
        AppHost.installed();
        Activity main = AppHost.startToMainScreen().get();
        main.findViewById(R.id.about_button).performClick();
        assertEquals(R.anim.slide_down, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
        return AppHost.start(AboutActivity.class, AppHost.runUntilStarted(AboutActivity.class, 1)).get();
    }

    /**
     * getNextStartedActivity takes the recorded intent off the shadow's queue, so read it once
     * after each click, in click order.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A screen counts as left when it is finishing and has slide_down_exit as its exit animation.
     */
    private static void assertLeftWithSlide(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.slide_down_exit, shadow.getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void aboutShowsVersionAndOpensStoreShopAndLicence() throws Exception {
        AboutActivity about = openAbout();
        // Assumes the default English resources, where the version format reads "Version "
        // followed by the name.
        assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.version_view)).getText().toString());
        // The store id has no .lite suffix, matching what openMarket strips.
        String store = "market://details?id=ru.evvavo.yogapractika";
        for (int id : new int[]{R.id.purchase_button, R.id.rate_app_button}) {
            Intent market = click(about, id);
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals(store, market.getDataString());
        }
        // The build under test is the lite flavour, so the loop above really checks the suffix
        // removal.
        assertTrue(BuildConfig.LITE);
        Intent shop = click(about, R.id.shop_button);
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertTrue(shop.getDataString().startsWith("https://") && shop.getDataString().equals(about.getString(R.string.is_shop)));
        assertEquals(LicenseActivity.class.getName(), click(about, R.id.license_button).getComponent().getClassName());
        // The About shadow holds the enter animation set right after the licence screen was
        // started.
        assertEquals(R.anim.slide_down, shadowOf(about).getPendingTransitionEnterAnimationResourceId());
        about.findViewById(R.id.close_about).performClick();
        assertLeftWithSlide(about);

        // A second instance is needed for the Back path because the first is already finishing.
        AboutActivity again = AppHost.start(AboutActivity.class, new Intent(about, AboutActivity.class)).get();
        again.onBackPressed();
        assertLeftWithSlide(again);
    }

    @Test
    public void licenceLoadsItsPageAndKeepsLinkTapsThere() throws Exception {
        AboutActivity about = openAbout();
        LicenseActivity license = AppHost.start(LicenseActivity.class, click(about, R.id.license_button)).get();
        WebView web = (WebView) license.findViewById(R.id.license_view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(license.getString(R.string.license_url), shadow.getLastLoadedUrl());
        // The client returns true for another URL, and the page stays on the licence URL, so a
        // tapped link doesn't navigate away.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/other"));
        assertEquals(license.getString(R.string.license_url), shadow.getLastLoadedUrl());
        license.findViewById(R.id.close_license).performClick();
        assertLeftWithSlide(license);

        // A fresh licence screen checks that Back leaves with the same slide.
        LicenseActivity again = AppHost.start(LicenseActivity.class, new Intent(about, LicenseActivity.class)).get();
        again.onBackPressed();
        assertLeftWithSlide(again);
    }
}

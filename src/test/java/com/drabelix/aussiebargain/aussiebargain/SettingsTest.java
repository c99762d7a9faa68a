/*
 * Checks that the about page's switches write their preferences and that other screens follow
 * them. Dark mode shows up in the night mode and the page's colour script, hidden ended deals and
 * items in the extras sent to services, and site ads in the script run when the deal page
 * finishes. dealPageLoads opens the deal page, fires one WebViewClient callback by hand and
 * returns the last URL the WebView was asked to load: either the page itself or a javascript: URL
 * the callback loaded.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;


import org.junit.Test;

/** The settings on the about page and the screens that read them. */
public class SettingsTest extends ScreenDriver {
    /** Opens the deal page and lets the WebView report the page; returns what the app loaded last. */
    private static String dealPageLoads(boolean finished) {
        WebActivity page = start(WebActivity.class, dealPage());
        WebView view = page.findViewById(R.id.theWebKit);
        String url = page.getIntent().getStringExtra("theURL");
        // onPageFinished is where the ad-removal script is loaded and onPageCommitVisible is where
        // the dark scheme is set, as the assertions below show.
        if (finished) {
            shadowOf(view).getWebViewClient().onPageFinished(view, url);
        } else {
            shadowOf(view).getWebViewClient().onPageCommitVisible(view, url);
        }
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void darkModeAndHiddenExpiredDealsAreSetOnTheAboutPageAndFollowedByTheScreens() {
        AboutActivity about = start(AboutActivity.class);
        about.findViewById(R.id.hideExpiredSwitch).performClick();
        about.findViewById(R.id.darkModeSwitch).performClick();
        // Lets work posted by the switch clicks run before the preferences are read.
        idle();
        assertTrue(prefs().getBoolean("hideExpiredSearch", false) && prefs().getBoolean("darkMode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // Resets the process-wide night mode, so the next assertion shows that starting the launch
        // screen applies it again from preferences.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        start(LaunchActivity.class);
        assertEquals("the next start applies the saved dark mode", AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("javascript:(function() { document.documentElement.setAttribute('data-color-scheme', 'dark')})()", dealPageLoads(false));
        assertTrue(search("coffee").getBooleanExtra("hideExpiredSearch", false));
    }

    @Test
    public void amazonItemsAndTheSiteAdsCanBeTurnedOffOnlyByPro() {
        // The preference alone, without pro, must not remove the ads.
        prefs().edit().putBoolean("disableOzb", true).commit();
        AboutActivity about = start(AboutActivity.class);
        // Without pro both switches stay disabled, so a user cannot turn them on here.
        assertFalse(about.findViewById(R.id.disableEbaySwitch).isEnabled() || about.findViewById(R.id.disableOzbSwitch).isEnabled());
        assertEquals("without pro the site's ads stay", dealPage().getStringExtra("theURL"), dealPageLoads(true));

        // pro as a verified purchase stores it
        prefs().edit().clear().putBoolean("skippedTutorial", true).commit();
        about = start(AboutActivity.class);
        about.findViewById(R.id.disableEbaySwitch).performClick();
        about.findViewById(R.id.disableOzbSwitch).performClick();
        assertTrue(prefs().getBoolean("disableEbay", false) && prefs().getBoolean("disableOzb", false));
        start(HotActivity.class);
        // Each list screen passes disableEbay to the service it starts on creation.
        assertTrue(nextService().getBooleanExtra("disableEbay", false));
        start(LiveActivity.class);
        assertTrue(nextService().getBooleanExtra("disableEbay", false));
        assertTrue(search("coffee").getBooleanExtra("disableEbay", false));
        assertTrue(dealPageLoads(true).contains("document.getElementById('ozbads-0').remove();"));
    }
}

package com.drabelix.aussiebargain.aussiebargain;

import static com.drabelix.aussiebargain.aussiebargain.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.drabelix.aussiebargain.standin.StandInServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** J15: the settings on the about page and the screens that read them. */
@RunWith(ProviderInstallingTestRunner.class)
public class SettingsTest {
    private static final String DEAL = "https://www.ozbargain.com.au/node/1001";

    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    @After
    public void close() {
        closeAll();
    }

    /** Opens a deal page as a deal notification does and lets the WebView report the page; returns what the app loaded last. */
    private static String dealPage(boolean finished) {
        WebActivity page = start(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("EnumWeb", "FCM").putExtra("theURL", DEAL).putExtra("theTitle", "A deal"));
        WebView view = page.findViewById(R.id.theWebKit);
        if (finished) {
            shadowOf(view).getWebViewClient().onPageFinished(view, DEAL);
        } else {
            shadowOf(view).getWebViewClient().onPageCommitVisible(view, DEAL);
        }
        return shadowOf(view).getLastLoadedUrl();
    }

    private static Intent search(String term) {
        Activity search = start(SearchActivity.class);
        ((TextView) search.findViewById(R.id.searchTextField)).setText(term);
        text(search, "Search").performClick();
        return nextService();
    }

    @Test
    public void darkModeAndHiddenExpiredDealsAreSetOnTheAboutPageAndFollowedByTheScreens() {
        AboutActivity about = start(AboutActivity.class);
        about.findViewById(R.id.hideExpiredSwitch).performClick();
        about.findViewById(R.id.darkModeSwitch).performClick();
        idle();
        assertTrue(prefs().getBoolean("hideExpiredSearch", false) && prefs().getBoolean("darkMode", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        start(LaunchActivity.class);
        assertEquals("the next start applies the saved dark mode", AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals("javascript:(function() { document.documentElement.setAttribute('data-color-scheme', 'dark')})()", dealPage(false));
        assertTrue(search("coffee").getBooleanExtra("hideExpiredSearch", false));
    }

    @Test
    public void amazonItemsAndTheSiteAdsCanBeTurnedOffOnlyByPro() {
        prefs().edit().putBoolean("disableOzb", true).commit();
        AboutActivity about = start(AboutActivity.class);
        assertFalse(about.findViewById(R.id.disableEbaySwitch).isEnabled() || about.findViewById(R.id.disableOzbSwitch).isEnabled());
        assertEquals("without pro the site's ads stay", DEAL, dealPage(true));

        // pro as a verified purchase stores it
        prefs().edit().clear().putBoolean("skippedTutorial", true).commit();
        about = start(AboutActivity.class);
        about.findViewById(R.id.disableEbaySwitch).performClick();
        about.findViewById(R.id.disableOzbSwitch).performClick();
        assertTrue(prefs().getBoolean("disableEbay", false) && prefs().getBoolean("disableOzb", false));
        start(HotActivity.class);
        assertTrue(nextService().getBooleanExtra("disableEbay", false));
        start(LiveActivity.class);
        assertTrue(nextService().getBooleanExtra("disableEbay", false));
        assertTrue(search("coffee").getBooleanExtra("disableEbay", false));
        assertTrue(dealPage(true).contains("document.getElementById('ozbads-0').remove();"));
    }
}

/*
 * Checks the deal page in each mode it opens in, its controls, and what its WebViewClient does
 * with pages and links. Deals come from the static lists of DataService and SearchService, filled
 * per test and cleared in tearDown so rows do not carry over to the next test. The client
 * callbacks are called by hand because Robolectric's WebView loads nothing. Each test then reads
 * the shadow's last loaded URL or the activity the page started.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils;
import com.drabelix.aussiebargain.aussiebargain.helper.DataService;
import com.drabelix.aussiebargain.aussiebargain.helper.SearchService;
import com.drabelix.aussiebargain.aussiebargain.model.dealInfo;
import com.drabelix.aussiebargain.aussiebargain.recycler.dealAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The deal page. */
public class WebActivityTest extends DealTestSupport {

    @Before
    public void lists() {
        // Creates both service singletons before any test fills their static lists.
        DataService.getInstance();
        SearchService.getInstance();
    }

    @After
    public void tearDown() {
        // Sets the experimental flag back to null after the links test sets it to false.
        DataService.getInstance().abStatus.setExperimental(null);
        DataService.dealArray.clear();
        DataService.liveDealArray.clear();
        SearchService.searchArray.clear();
    }

    private static dealInfo deal(int node, String title) {
        // Each deal's URL is NODE plus its node number, which tests match against the loaded page.
        return new dealInfo(12, 1, ICON, title, "2026-03-01 08:15", "Computing", NODE + node, "desc", "Active");
    }

    private static WebViewClient client(WebActivity page) {
        return web(page).getWebViewClient();
    }

    private static WebView view(WebActivity page) {
        return page.findViewById(R.id.theWebKit);
    }

    @Test
    public void aHotDealRowOpensItsPageAndShares() {
        DataService.dealArray.add(deal(910001, "55 Inch 4K Smart TV"));
        // A bare Activity hosts the list, so only dealAdapter's row click is tested, not the hot
        // screen.
        Activity hot = start(Activity.class, null);
        RecyclerView list = new RecyclerView(hot);
        list.setLayoutManager(new LinearLayoutManager(hot));
        list.setAdapter(new dealAdapter(DataService.dealArray, hot, ABUtils.EnumHotLive.HOT));
        // Measuring and laying out at 480x800 gives the list a size, so at least its first row is
        // bound and laid out before the click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();

        // The intent the row asked for is used to open the page.
        WebActivity page = start(WebActivity.class, shadowOf(hot).getNextStartedActivity());
        assertPage(page, NODE + 910001, "55 Inch 4K Smart TV");
        page.findViewById(R.id.webControlShare).performClick();
        // Share wraps its intent in a chooser; the actual share intent is the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("55 Inch 4K Smart TV - " + NODE + 910001, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eachModeOpensItsOwnDealAndMenu() {
        DataService.dealArray.add(deal(1, "Hot one"));
        DataService.liveDealArray.add(deal(2, "New one"));
        SearchService.searchArray.add(deal(3, "Found one"));
        // theDeal 0 picks the first deal of the list named by hotLive, here the live list.
        Intent live = new Intent(app(), WebActivity.class).putExtra("EnumWeb", "DEAL").putExtra("theDeal", 0).putExtra("hotLive", "live");
        Intent search = new Intent(app(), WebActivity.class).putExtra("EnumWeb", "SEARCH").putExtra("theSearch", 0);
        Intent pushed = page("FCM", NODE + 4, "Pushed one");
        Intent login = page("LOGIN", "https://www.ozbargain.com.au/user/login", "Log in");
        Intent[] intents = {live, search, pushed, login};
        // Each mode must load a deal from a different list, so a mode that reads the wrong list
        // fails on its URL.
        String[] urls = {NODE + 2, NODE + 3, NODE + 4, "https://www.ozbargain.com.au/user/login"};
        String[] titles = {"New one", "Found one", "Pushed one", "Log in"};
        for (int i = 0; i < intents.length; i++) {
            WebActivity page = start(WebActivity.class, intents[i]);
            assertPage(page, urls[i], titles[i]);
            assertTrue(page.findViewById(R.id.webControlShare).isEnabled());
            int items = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().size();
            // The login page shows no toolbar menu; every other mode shows two items.
            assertEquals(intents[i] == login ? 0 : 2, items);
        }
    }

    @Test
    public void backForwardFollowTheHistoryWhileReloadAndBrowserUseTheDeal() {
        WebActivity page = dealPage(5);
        View back = page.findViewById(R.id.webControlBack);
        View forward = page.findViewById(R.id.webControlForward);
        // With no history, both arrows start disabled.
        assertFalse(back.isEnabled() || forward.isEnabled());
        web(page).pushEntryToHistory(NODE + 5);
        web(page).pushEntryToHistory(NODE + 6);
        // The arrows update when a page finishes, so each history change is followed by
        // onPageFinished.
        client(page).onPageFinished(view(page), NODE + 6);
        assertTrue(back.isEnabled() && !forward.isEnabled());
        back.performClick();
        client(page).onPageFinished(view(page), NODE + 5);
        // Back asks the WebView to go back once, and the shadow counts the call.
        assertEquals(1, web(page).getGoBackInvocations());
        assertTrue(!back.isEnabled() && forward.isEnabled());
        forward.performClick();
        assertEquals(1, web(page).getGoForwardInvocations());

        // Reload and Browser use the deal's URL, NODE + 5, not the current history entry.
        press(page.getWindow().getDecorView(), "Reload");
        assertEquals(NODE + 5, web(page).getLastLoadedUrl());
        press(page.getWindow().getDecorView(), "Browser");
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(NODE + 5, browser.getDataString());
    }

    /** The URL a link opens outside the WebView, or null when the WebView keeps it. */
    private static String leaves(WebActivity page, String url) {
        // true means the WebView does not load the URL itself, and the page must then have started
        // an activity.
        boolean left = client(page).shouldOverrideUrlLoading(view(page), url);
        Intent started = shadowOf(page).getNextStartedActivity();
        // Ties the return value to the started activity: leaving without an intent, or an intent
        // without leaving, both fail.
        assertEquals(left, started != null);
        return left ? started.getDataString() : null;
    }

    @Test
    public void linksToEbayAndAmazonLeaveWithTheAffiliateRewrite() {
        WebActivity page = dealPage(6);
        // The campaign query appended to item links; a link that already carries it stays in the
        // WebView, as checked below.
        String campaign = "?mkcid=1&mkrid=705-53470-19255-0&siteid=15&campid=0000000000&customid=&toolid=10001&mkevt=1";
        assertEquals("https://rover.ebay.com/rover/1/705-53470-19255-0/1?pub=1111111111&campid=0000000000&toolid=10001",
                leaves(page, "https://rover.ebay.com/rover/1/705-53470-19255-0/1?pub=5575123456&campid=5338123456&toolid=10001"));
        // An item link with no query leaves the WebView with the campaign query appended.
        assertEquals("https://www.ebay.com.au/itm/1234567890" + campaign, leaves(page, "https://www.ebay.com.au/itm/1234567890"));
        // An existing query is replaced, not merged with the campaign query.
        assertEquals("https://www.ebay.com/itm/123" + campaign, leaves(page, "https://www.ebay.com/itm/123?mkcid=9&mkrid=1"));
        // Store links leave the WebView unchanged.
        assertEquals("https://www.ebay.com.au/str/shop", leaves(page, "https://www.ebay.com.au/str/shop"));
        // An item link that already has the campaign query stays in the WebView.
        assertNull(leaves(page, "https://www.ebay.com.au/itm/1234567890" + campaign));
        // Product links are cut down to /dp/ and the id, dropping the name and ref parts, then
        // tagged; the tag differs between the two domains.
        assertEquals("https://www.amazon.com.au/dp/B0ABCDEF12?tag=example-22", leaves(page, "https://www.amazon.com.au/Smart-TV/dp/B0ABCDEF12/ref=x"));
        assertEquals("https://www.amazon.com/dp/B0ABCDEF12?tag=example-20", leaves(page, "https://www.amazon.com/dp/B0ABCDEF12"));
        // Links without a product id stay in the WebView.
        assertNull(leaves(page, "https://www.amazon.com.au/gp/help/customer"));
        assertNull(leaves(page, NODE + 7));

        // With the experimental flag set to false, item links are no longer taken out of the
        // WebView.
        DataService.getInstance().abStatus.setExperimental(false);
        assertNull(leaves(page, "https://www.ebay.com.au/itm/1234567890"));
    }

    @Test
    public void darkModeSetsThePageSchemeAndOnlyProRemovesTheSiteAds() {
        // disableOzb alone, without pro, must not remove the ads.
        prefs().edit().putBoolean("darkMode", true).putBoolean("disableOzb", true).commit();
        WebActivity dark = dealPage(8);
        client(dark).onPageCommitVisible(view(dark), NODE + 8);
        String scheme = web(dark).getLastLoadedUrl();
        // With dark mode, a javascript: URL is loaded once the page becomes visible.
        assertTrue(scheme.startsWith("javascript:") && scheme.contains("'data-color-scheme', 'dark'"));
        client(dark).onPageFinished(view(dark), NODE + 8);
        // onPageFinished loads nothing further, so there is no ad script without pro.
        assertEquals(scheme, web(dark).getLastLoadedUrl());

        // skippedTutorial true gives the pro case here, and with dark mode off onPageCommitVisible
        // loads nothing.
        prefs().edit().putBoolean("darkMode", false).putBoolean("skippedTutorial", true).commit();
        WebActivity pro = dealPage(9);
        client(pro).onPageCommitVisible(view(pro), NODE + 9);
        // The last load is still the page itself, which shows that no scheme script ran.
        assertEquals(NODE + 9, web(pro).getLastLoadedUrl());
        client(pro).onPageFinished(view(pro), NODE + 9);
        // The ad-removal script is loaded only when the page finishes.
        assertTrue(web(pro).getLastLoadedUrl().contains("document.getElementById('ozbads-0').remove();"));
    }
}

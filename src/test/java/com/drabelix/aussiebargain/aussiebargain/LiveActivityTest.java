/*
 * Tests LiveActivity against the pages StandInServer serves: newest deals first with items mixed
 * in, category pages chosen through the menu's spinner, paging, refresh, back and the light
 * maintenance banner. pick() opens the category fragment, checks it is shown and selects a spinner
 * position. footer() taps a named button on the footer row.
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
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils;
import com.drabelix.aussiebargain.aussiebargain.helper.DataService;

import org.junit.Test;

public class LiveActivityTest extends Host {
    private static final String SITE = "https://www.ozbargain.com.au/";

    /** Opens the category picker from the menu and picks an entry. */
    private static void pick(Activity live, int position) {
        // The change-category menu item must show the fragment before the spinner can be used.
        shadowOf(live).clickMenuItem(R.id.action_changeCat);
        idle(100);
        assertFalse(((FragmentActivity) live).getSupportFragmentManager().findFragmentById(R.id.catFragment).isHidden());
        ((Spinner) live.findViewById(R.id.catSpinner)).setSelection(position);
        idle(100);
    }

    private static void footer(Activity live, String button) {
        tap(row(live.findViewById(R.id.liveRecycle), -1), button);
    }

    @Test
    public void newDealsNewestFirstWithItemsThenACategoryPage() throws Exception {
        AppCompatActivity live = start(LiveActivity.class, null);
        // With the fresh status from Host, no light maintenance text is set, so the banner stays
        // GONE.
        assertEquals(View.GONE, live.findViewById(R.id.lightMaintenanceLiveLayout).getVisibility());
        assertEquals(SITE + "deals/?page=0", loaded());
        RecyclerView rows = live.findViewById(R.id.liveRecycle);
        // 20 deals, 5 items and the footer, as on the hot page.
        assertEquals(20 + 5 + 1, count(rows));
        shows(rows, 0, "Laptop Stand & USB-C Hub Combo $45 | Aluminium stand with a 7 in 1 hub. | Active | Computing |  10/03/26 | 47 | 6");
        // A deal that has not begun shows its start date where the status goes.
        shows(rows, 1, "Oak Coffee Table $99 | Solid timber top. Flat packed with tools included. | Starts 25 Mar | Home & garden");
        shows(rows, 3, "Concert Tickets 2 for $80 with \"Front Row\" Upgrade |");

        // Spinner position 16 selects the gaming category, and its page starts at 0.
        pick(live, 16);
        assertEquals(SITE + "cat/gaming?page=0", loaded());
        assertEquals("Gaming", live.getSupportActionBar().getTitle().toString());
        // Picking hides the fragment again.
        assertTrue(live.getSupportFragmentManager().findFragmentById(R.id.catFragment).isHidden());
        // The gaming page has 2 deals, 1 item and the footer.
        assertEquals(2 + 1 + 1, count(rows));
        shows(rows, 0, "Handheld Gaming PC $499 | 7 inch screen and 512GB storage. Sold out at most stores. | Out Of Stock");
        shows(rows, 1, "Wireless Game Controller $39 (RRP $79) |");
        shows(rows, 2, "Gaming Headset with Microphone |");
    }

    @Test
    public void pagingRefreshANewCategoryFromPageOneAndTheDividerLoadingNothing() throws Exception {
        Activity live = start(LiveActivity.class, null);
        pull(live.findViewById(R.id.liveRefresh)); // before the first page has arrived
        // A refresh before the first page arrives starts no activity.
        assertNull(started());
        assertEquals(SITE + "deals/?page=0", loaded());
        footer(live, "Next");
        assertEquals(SITE + "deals/?page=1", loaded());
        // Back returns to the page before rather than leaving.
        live.onBackPressed();
        assertEquals(SITE + "deals/?page=0", loaded());
        footer(live, "Prev");
        assertEquals("No Previous Deals", toast());
        footer(live, "Next");
        assertEquals(SITE + "deals/?page=1", loaded());
        // Position 9 picks computing, and a new category starts at page 0 even from page 1.
        pick(live, 9);
        assertEquals(SITE + "cat/computing?page=0", loaded());
        footer(live, "Prev");
        assertEquals("No Previous Deals", toast());
        // The computing category has one page, so both Prev and Next are refused and nothing is
        // fetched.
        assertEquals("nothing", loaded());
        footer(live, "Next");
        assertEquals("No More Deals", toast());
        pull(live.findViewById(R.id.liveRefresh));
        assertEquals(SITE + "cat/computing?page=0", loaded());
        // Position 6 is a divider entry: it fetches nothing and shows its own text.
        pick(live, 6);
        assertEquals("nothing", loaded());
        assertTrue(texts(live.getWindow().getDecorView()).contains("Mate. This the divider."));
        live.onBackPressed();
        // Back on the first page finishes the screen.
        assertTrue(live.isFinishing());
    }

    @Test
    public void lightMaintenanceBannerShowsItsTextAndOpensItsUrlIfAny() throws Exception {
        ABUtils.ABStatus status = DataService.getInstance().abStatus;
        // A non-empty text makes the banner visible with that text.
        status.setLightMaintenance("Some feeds are slow today");
        status.setLightMaintenanceUrl("https://app.example/status/");
        View banner = start(LiveActivity.class, null).findViewById(R.id.lightMaintenanceLiveLayout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Some feeds are slow today", texts(banner));
        banner.performClick();
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://app.example/status/", open.getDataString());

        // With an empty URL, a tap on the banner opens nothing.
        status.setLightMaintenanceUrl("");
        start(LiveActivity.class, null).findViewById(R.id.lightMaintenanceLiveLayout).performClick();
        assertNull(started());
    }
}

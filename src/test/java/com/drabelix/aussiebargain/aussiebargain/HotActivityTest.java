/*
 * Tests HotActivity against the pages StandInServer serves. Each test starts the screen and runs
 * the fetch service with loaded(), then checks the rows, footer paging, refresh and back. The last
 * tests cover the maintenance and version rules for HotActivity and LiveActivity, and
 * announcements shown once per key. Every expected row string is a texts() join of a row's visible
 * fields.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils;
import com.drabelix.aussiebargain.aussiebargain.helper.DataService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HotActivityTest extends Host {
    /**
     * The page number is appended: page 0 is HOT + 0, and next is HOT + 1.
     */
    private static final String HOT = "https://www.ozbargain.com.au/?page=";

    @Test
    public void frontPageFieldByFieldWithItemsAndATapOpensTheDeal() throws Exception {
        Activity hot = start(HotActivity.class, null);
        assertEquals(HOT + 0, loaded());
        RecyclerView rows = hot.findViewById(R.id.hotRecycle);
        // 20 deals, 5 items mixed in and 1 footer row.
        assertEquals(20 + 5 + 1, count(rows));
        // The date field carries a leading space, so its separator shows two spaces.
        assertEquals("55 Inch 4K Smart TV $399 Delivered | Big screen for a small price, delivered free to most metro areas."
                + " | Active | Electrical & electronics |  01/03/26 | 245 | 3", texts(row(rows, 0)));
        shows(rows, 9, "Handheld Gaming PC $499 | 7 inch screen and 512GB storage. Sold out at most stores. | Out Of Stock | Gaming");
        shows(rows, 11, "Tea & Coffee Hamper $30 Delivered |");
        shows(rows, 18, "27 Inch QHD Monitor $229 | IPS panel, 75Hz and a height adjustable stand. | Expired");
        // The items sit at every fourth position, 4, 8, 12, 16 and 20, which accounts for the 5
        // extra rows.
        for (int item = 4; item <= 20; item += 4) assertNotNull(row(rows, item).findViewById(R.id.amazonTitle));

        // Tapping a deal row asks for the web screen with EnumWeb "DEAL"; follow() then starts it
        // to check its title and loaded URL.
        row(rows, 0).performClick();
        Intent open = started();
        assertEquals("DEAL", open.getStringExtra("EnumWeb"));
        AppCompatActivity web = (AppCompatActivity) follow(open);
        assertEquals("55 Inch 4K Smart TV $399 Delivered", web.getSupportActionBar().getTitle().toString());
        assertEquals("https://www.ozbargain.com.au/node/910001", shadowOf((WebView) web.findViewById(R.id.theWebKit)).getLastLoadedUrl());
    }

    @Test
    public void withDisableEbayNoItemsAreMixedIn() throws Exception {
        // commit() writes synchronously, so the setting is in place before the screen reads it.
        prefs().edit().putBoolean("disableEbay", true).commit();
        RecyclerView rows = start(HotActivity.class, null).findViewById(R.id.hotRecycle);
        assertEquals(HOT + 0, loaded());
        // With disableEbay there are 20 deals and the footer, and no items.
        assertEquals(20 + 1, count(rows));
    }

    @Test
    public void footerCornersNextPrevBackAndPullToRefresh() throws Exception {
        Activity hot = start(HotActivity.class, null);
        pull(hot.findViewById(R.id.hotRefresh)); // before the first page has arrived
        // A refresh before the first page arrives starts no activity.
        assertNull(started());
        loaded();
        RecyclerView rows = hot.findViewById(R.id.hotRecycle);
        View footer = row(rows, -1);
        // The footer's top-left corner on page 0 gives a toast and fetches nothing; the
        // bottom-right corner fetches page 1.
        touch(footer, 0, 0);
        assertEquals("No Previous Deals", toast());
        assertEquals("nothing", loaded());
        touch(footer, footer.getWidth() - 1, footer.getHeight() - 1);
        assertEquals(HOT + 1, loaded());
        shows(rows, 0, "Women's Winter Jacket $59 (Was $149) |");
        tap(row(rows, -1), "Next");
        assertEquals(HOT + 2, loaded());
        // Page 2 has 5 deals, still 5 items, and the footer.
        assertEquals(5 + 5 + 1, count(rows));
        tap(row(rows, -1), "Next");
        // Next on the last page is refused with a toast and no fetch.
        assertEquals("No More Deals", toast());
        assertEquals("nothing", loaded());
        assertNull(started());
        // Back steps to the previous page rather than leaving the screen.
        hot.onBackPressed();
        assertEquals(HOT + 1, loaded());
        pull(hot.findViewById(R.id.hotRefresh));
        // Refresh from page 1 goes back to page 0.
        assertEquals(HOT + 0, loaded());
        tap(row(rows, -1), "Prev");
        assertEquals("No Previous Deals", toast());
        hot.onBackPressed();
        // Back on page 0 finishes the screen.
        assertTrue(hot.isFinishing());
    }

    @Test
    public void maintenanceUpToLatestOrBelowLowestOpensTheErrorScreen() throws Exception {
        ABUtils.ABStatus status = DataService.getInstance().abStatus;
        for (Class<? extends Activity> screen : List.of(HotActivity.class, LiveActivity.class)) {
            // maintenance (1 = on), latest, lowest, blocked (1 = yes): the build is 1.0
            double[][] cases = {{1, 1.0, 1.0, 1}, {0, 1.0, 2.0, 1}, {1, 0.9, 0.5, 0}, {0, 2.0, 1.0, 0}};
            for (double[] c : cases) {
                status.setMaintenance(c[0] == 1);
                status.setLatest(c[1]);
                status.setLowest(c[2]);
                start(screen, null);
                Intent error = started();
                // The message names the screen and the status for the failing case.
                assertEquals(screen.getSimpleName() + " " + status, c[3] == 1, error != null && error.getComponent().getClassName().equals(ErrorActivity.class.getName()));
                // A blocked screen never starts a fetch.
                assertEquals(c[3] == 1, loaded().equals("nothing"));
                // Each case needs a fresh activity, and close() also empties OPEN.
                close();
            }
        }
    }

    /**
     * The key doubles as the title, and the message URL is built from it.
     */
    private static ABUtils.Announcement announcement(String key, String version, String sign, double expiry) {
        ABUtils.Announcement a = new ABUtils.Announcement();
        a.setKey(key);
        a.setTitle(key);
        a.setButtonTitle("Read");
        a.setMessageUrl("https://app.example/" + key);
        a.setTargetVersion(version);
        a.setTargetSign(sign);
        a.setExpiry(expiry);
        return a;
    }

    @Test
    public void announcementsOnceByKeyUnlessExpiredOrForAnotherVersion() throws Exception {
        // Expiry is compared in seconds, so milliseconds are divided by 1000.
        double now = System.currentTimeMillis() / 1000.0;
        ArrayList<ABUtils.Announcement> list = new ArrayList<>();
        // For build 1.0 only "shown" qualifies: "expired" lapsed a minute ago, "newer" targets ≥
        // 1.1 and "older" targets < 1.0.
        list.add(announcement("expired", "", "", now - 60));
        list.add(announcement("newer", "1.1", ">=", Double.NaN));
        list.add(announcement("older", "1.0", "<", Double.NaN));
        list.add(announcement("shown", "1.0", "=", now + 3600));
        DataService.getInstance().abStatus.setAnnouncement(list);
        start(HotActivity.class, null);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("shown | Read", texts(dialog));
        tap(dialog, "Read");
        // The Read button opens the announcement's messageUrl.
        assertEquals("https://app.example/shown", started().getDataString());
        start(HotActivity.class, null);
        // The shown-dialog list keeps the first dialog, so a count still at 1 means the second
        // start showed nothing for the same key.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}

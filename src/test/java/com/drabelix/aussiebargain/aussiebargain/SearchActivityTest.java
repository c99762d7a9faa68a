/*
 * Drives the search screen as a user would: type a term, tap Search, then read back the search
 * requests the screen queued and the rows it lists. searched reduces the last queued request to
 * one line of term, category, page and hide-ended flag, so each check compares a single string.
 * Order matters: each call to searched takes the requests queued since the one before it, so a
 * step that should send nothing reads "nothing".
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Test;

public class SearchActivityTest extends Host {

    /**
     * The Search button is found from the field's root view by its label, the same route a tap
     * takes.
     */
    private static void search(Activity screen, String term) {
        ((TextView) screen.findViewById(R.id.searchTextField)).setText(term);
        tap(screen.findViewById(R.id.searchTextField).getRootView(), "Search");
    }

    /** Runs the search services; what the last one was asked: term, category, page and whether ended deals are hidden. */
    private static String searched() throws Exception {
        List<Intent> ran = runServices();
        // A plain marker, so a refused or blocked search shows up as a string mismatch.
        if (ran.isEmpty()) return "nothing";
        Intent i = ran.get(ran.size() - 1);
        // The -1 defaults make a missing extra visible; for example term coffee, category 0, page
        // 0 and no flag give "coffee c0 p0".
        return i.getStringExtra("theTerm") + " c" + i.getIntExtra("theCat", -1) + " p" + i.getIntExtra("pageNo", -1)
                + (i.getBooleanExtra("hideExpiredSearch", false) ? " hide ended" : "");
    }

    /**
     * Row index -1 is the last row, the footer holding Prev and Next.
     */
    private static void footer(Activity screen, String button) {
        tap(row(screen.findViewById(R.id.searchRecycle), -1), button);
    }

    @Test
    public void aSearchListsTheMatchingDealsNewestFirstWithItemsMixedIn() throws Exception {
        Activity screen = start(SearchActivity.class, null);
        search(screen, "coffee");
        assertEquals("coffee c0 p0", searched());
        assertEquals(View.GONE, screen.findViewById(R.id.SearchEmptyLayout).getVisibility());
        RecyclerView rows = screen.findViewById(R.id.searchRecycle);
        // Eight rows: five deals, two mixed-in item rows and the footer.
        assertEquals(5 + 2 + 1, count(rows));
        shows(rows, 0, "Oak Coffee Table $99 | Solid timber top. Flat packed with tools included. | Starts 25 Mar | Search | 10/03/26 | 9 | 0");
        shows(rows, 1, "Tea & Coffee Hamper $30 Delivered | Six teas, two coffees and a tin of biscuits. | Active | Search | 08/03/26 | 58 | 2");
        // Rows 2 and 4 are item rows, recognised by the amazonTitle view they carry.
        assertNotNull(row(rows, 2).findViewById(R.id.amazonTitle));
        assertNotNull(row(rows, 4).findViewById(R.id.amazonTitle));
    }

    @Test
    public void anEmptyTermIsRefused() throws Exception {
        Activity screen = start(SearchActivity.class, null);
        search(screen, "");
        assertEquals("nothing", searched());
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Search field cannot be empty."));
    }

    @Test
    public void theCategoryFromTheMenuAndHideExpiredSearchReachTheSearch() throws Exception {
        // commit rather than apply, so the flag is written before the screen reads it.
        prefs().edit().putBoolean("hideExpiredSearch", true).commit();
        Activity screen = start(SearchActivity.class, null);
        // Opens the category picker through the menu; the idle lets the spinner appear before a
        // selection is made.
        shadowOf(screen).clickMenuItem(R.id.action_searchCat);
        idle(100);
        ((Spinner) screen.findViewById(R.id.searchCatSpinner)).setSelection(3);
        idle(100);
        search(screen, "inch");
        assertEquals("inch c12 p0 hide ended", searched());
        RecyclerView rows = screen.findViewById(R.id.searchRecycle);
        // One deal, three item rows and the footer.
        assertEquals(1 + 3 + 1, count(rows));
        shows(rows, 3, "14 Inch Laptop 16GB RAM 512GB SSD $799 |");
        // Next on a single page of results is refused with a toast and queues no request.
        footer(screen, "Next");
        assertEquals("No More Deals", toast());
        assertEquals("nothing", searched());
    }

    @Test
    public void pagingAndRefreshKeepTheTerm() throws Exception {
        Activity screen = start(SearchActivity.class, null);
        search(screen, "a");
        assertEquals("a c0 p0", searched());
        // On page 0, Prev queues nothing and only shows a toast.
        footer(screen, "Prev");
        assertEquals("No Previous Deals", toast());
        footer(screen, "Next");
        assertEquals("a c0 p1", searched());
        RecyclerView rows = screen.findViewById(R.id.searchRecycle);
        shows(rows, 0, "Electric Toothbrush Twin Pack $39 |");
        // Back from page 1 returns to page 0 of the same term instead of leaving the screen.
        screen.onBackPressed();
        assertEquals("a c0 p0", searched());
        footer(screen, "Next");
        assertEquals("a c0 p1", searched());
        // Pull to refresh starts again at page 0 of the current term.
        pull(screen.findViewById(R.id.searchRefresh));
        assertEquals("a c0 p0", searched());

        Activity again = start(SearchActivity.class, null);
        pull(again.findViewById(R.id.searchRefresh)); // before a search on this screen
        // A fresh screen has no term yet, so the refresh neither opens a screen nor queues a
        // search.
        assertNull(started());
        assertEquals("nothing", searched());
    }
}

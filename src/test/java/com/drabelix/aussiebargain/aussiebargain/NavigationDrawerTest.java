/*
 * Tests the navigation drawer on the BaseActivity screens. Each helper drives it as a user would:
 * the Toolbar's navigation icon, a drag from the left edge delivered as raw touch events, or a tap
 * on a drawer row. Each helper calls frames(screen) after its input before the drawer state is
 * read. tapItem() returns nextActivity() after the row is clicked, so each item's target screen
 * can be checked without starting it.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;

/** The navigation drawer on the screens that extend BaseActivity. */
public class NavigationDrawerTest extends ScreenDriver {

    private static boolean drawerOpen(Activity screen) {
        // GravityCompat.START is the drawer on the left in a left-to-right layout.
        return ((DrawerLayout) screen.findViewById(R.id.baseDrawer)).isDrawerOpen(GravityCompat.START);
    }

    /** Taps the Toolbar's navigation icon, found by the description a screen reader reads out. */
    private static void tapDrawerIcon(Activity screen) {
        ArrayList<View> icon = new ArrayList<>();
        Toolbar toolbar = screen.findViewById(R.id.baseToolbar);
        // The icon has no text, so it is found by its content description; if none matches, get(0)
        // throws.
        String description = toolbar.getNavigationContentDescription().toString();
        toolbar.findViewsWithText(icon, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        icon.get(0).performClick();
        frames(screen);
    }

    /** A finger dragged from the left edge across the screen: the touch events a device delivers to the DrawerLayout. */
    private static void swipeFromLeftEdge(Activity screen) {
        DrawerLayout drawer = screen.findViewById(R.id.baseDrawer);
        // Event times come from uptimeMillis, which moves with the looper clock that idleFor
        // advances.
        long down = SystemClock.uptimeMillis();
        float y = drawer.getHeight() / 2f;
        // The drag starts at x = 2, inside the edge zone, and halfway down the drawer.
        drawer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 2, y, 0));
        // Ten moves, x = 27, 52 … 252, each 10 ms of looper time after the last: a 250-pixel drag.
        for (int x = 27; x <= 252; x += 25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            drawer.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts where the last move ended.
        drawer.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 252, y, 0));
        frames(screen);
    }

    /** Taps a drawer item (the row holding its label) and returns the screen the app asked for. */
    private static Intent tapItem(Activity screen, String item) {
        ((View) text(screen.findViewById(R.id.baseNavigation), item).getParent()).performClick();
        frames(screen);
        return nextActivity();
    }

    private static void assertTitleAndMenu(Activity screen, String title, int menuItem) {
        Toolbar toolbar = screen.findViewById(R.id.baseToolbar);
        assertEquals(title, toolbar.getTitle().toString());
        // 0 means the screen has no menu item to check.
        if (menuItem != 0) {
            assertNotNull(title, toolbar.getMenu().findItem(menuItem));
        }
    }

    @Test
    public void theDrawerOnHotDealsOpensNewDeals() {
        HotActivity hot = start(HotActivity.class);
        tapDrawerIcon(hot);
        assertTrue(drawerOpen(hot));
        Intent next = tapItem(hot, "New Deals");
        assertEquals(LiveActivity.class.getName(), next.getComponent().getClassName());
        // Tapping an item also closes the drawer.
        assertFalse(drawerOpen(hot));

        // Started with the intent the app asked for, as Android would start it.
        LiveActivity live = start(LiveActivity.class, next);
        assertTitleAndMenu(live, "New Deals", R.id.action_changeCat);
        swipeFromLeftEdge(live);
        assertTrue(drawerOpen(live));
    }

    @Test
    public void everyDrawerScreenOpensItByIconAndSwipeAndKeepsItsTitleAndMenu() {
        // Each entry holds a screen, its title and a menu item id, where 0 means none.
        Object[][] screens = {{HotActivity.class, "Hot Deals", 0}, {LiveActivity.class, "New Deals", R.id.action_changeCat},
                {SearchActivity.class, "Search Deals", R.id.action_searchCat}, {SaveActivity.class, "Saved Deals", R.id.action_deleteAll},
                {SubmitActivity.class, "Submit Deals", 0}, {AboutActivity.class, "About", 0}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity screen = start((Class<? extends Activity>) s[0]);
            assertTitleAndMenu(screen, (String) s[1], (Integer) s[2]);
            // The icon toggles: the first tap opens the drawer, the second closes it, and then the
            // edge swipe opens it again.
            tapDrawerIcon(screen);
            assertTrue((String) s[1], drawerOpen(screen));
            tapDrawerIcon(screen);
            assertFalse((String) s[1], drawerOpen(screen));
            swipeFromLeftEdge(screen);
            assertTrue((String) s[1], drawerOpen(screen));
        }
    }

    @Test
    public void eachDrawerItemOpensItsScreen() {
        Object[][] items = {{"Hot Deals", HotActivity.class}, {"New Deals", LiveActivity.class}, {"Search", SearchActivity.class},
                {"Saved Deals", SaveActivity.class}, {"Submit a Deal", SubmitActivity.class},
                {"Notifications", NotificationActivity.class}, {"About", AboutActivity.class}};
        // Since an item tap closes the drawer, the icon is tapped again before each item.
        SubmitActivity submit = start(SubmitActivity.class);
        for (Object[] item : items) {
            tapDrawerIcon(submit);
            assertEquals((String) item[0], ((Class<?>) item[1]).getName(), tapItem(submit, (String) item[0]).getComponent().getClassName());
        }
    }
}

/*
 * Checks the four-page tutorial. Next moves forward one page and Back moves back one page, and the
 * current page survives recreation. Leaving the last page stores hasAlreadyRun and asks for the
 * hot deals screen. Pages are told apart by how their text starts, and each step idles 500 ms so
 * that fragment changes finish before the next check.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TutorialActivityTest extends Host {
    /**
     * The opening text of each page, indexed from 0; onPage matches by prefix.
     */
    private static final String[] PAGES = {"Open the menu", "Tap a deal", "Save a deal", "You're all set!"};

    private static void onPage(Activity tutorial, int page) {
        String shown = texts(tutorial.findViewById(R.id.fragHolder));
        // The shown text doubles as the failure message, so a failure prints the page actually on
        // screen.
        assertTrue(shown, shown.startsWith(PAGES[page]));
    }

    private static void next(Activity tutorial) {
        tap(tutorial.getWindow().getDecorView(), "Next");
        // 500 ms lets the fragment transaction and its animation complete.
        idle(500);
    }

    @Test
    public void nextThroughFourPagesThenStoresHasAlreadyRunAndOpensHotDeals() {
        Activity tutorial = start(TutorialActivity.class, null);
        for (int page = 0; page < 4; page++) {
            onPage(tutorial, page);
            // The flag and the next screen appear only after the last Next, never on an earlier
            // page.
            assertFalse(prefs().getBoolean("hasAlreadyRun", false));
            assertNull(started());
            next(tutorial);
        }
        assertTrue(prefs().getBoolean("hasAlreadyRun", false));
        assertEquals(HotActivity.class.getName(), started().getComponent().getClassName());
        // The tutorial finishes, so Back from hot deals does not return to it.
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void backStepsOnePageAndNextGoesOnFromThere() {
        Activity tutorial = start(TutorialActivity.class, null);
        next(tutorial);
        next(tutorial);
        // From page 2, Back goes to page 1 rather than leaving the screen.
        tutorial.onBackPressed();
        idle(500);
        onPage(tutorial, 1);
        next(tutorial);
        onPage(tutorial, 2);
        next(tutorial);
        onPage(tutorial, 3);
        assertNull(started());
        next(tutorial);
        assertEquals(HotActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void aRotatedTutorialGoesOnFromItsPage() {
        // setup runs create, start and resume, which lets the controller recreate the activity
        // below.
        ActivityController<TutorialActivity> rotated = Robolectric.buildActivity(TutorialActivity.class).setup();
        next(rotated.get());
        next(rotated.get());
        // recreate acts like a configuration change; rotated.get() now returns the new instance,
        // which must still show page 2.
        rotated.recreate();
        idle(500);
        onPage(rotated.get(), 2);
        rotated.get().onBackPressed();
        idle(500);
        onPage(rotated.get(), 1);
        next(rotated.get());
        onPage(rotated.get(), 2);
        next(rotated.get());
        onPage(rotated.get(), 3);
        // Destroys the activity the controller holds.
        rotated.close();
    }
}

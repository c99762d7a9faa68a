/*
 * Drives HotActivity, LiveActivity, SearchActivity and WebActivity with statuses written straight
 * into the shared DataService status, and checks whether each hands over to ErrorActivity. Load
 * failures come from pointing the standin.data property at an empty temporary directory and
 * running the services by hand with Robolectric. The status and the property are process-wide, so
 * resetStatus restores both after every test.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils;
import com.drabelix.aussiebargain.aussiebargain.helper.DataService;
import com.drabelix.aussiebargain.aussiebargain.helper.SearchService;
import com.drabelix.aussiebargain.aussiebargain.model.dealInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Arrays;

/** The error screen on maintenance, an outdated version (this build is 1.0) or a failed load, and its Retry. */
public class ErrorScreenTest extends ScreenDriver {

    @After
    public void resetStatus() {
        // A fresh status object, so maintenance and version limits set by one test do not leak
        // into the next.
        DataService.getInstance().abStatus = new ABUtils.ABStatus();
        System.clearProperty("standin.data");
    }

    /** The status the app properties gave at launch. */
    private static void status(boolean maintenance, double latest, double lowest) {
        ABUtils.ABStatus status = DataService.getInstance().abStatus;
        status.setMaintenance(maintenance);
        status.setLatest(latest);
        status.setLowest(lowest);
    }

    /** The screen the app asked for next; any it asked for after that one are dropped. */
    private static String nextScreen() {
        Intent next = nextActivity();
        // Clearing the queue makes each call report only what was started after the previous call.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void maintenanceOnHotDealsShowsTheErrorScreenAndRetryStartsTheAppAfresh() throws Exception {
        status(true, 1.0, 1.0);
        start(HotActivity.class);
        Intent error = nextActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());

        ErrorActivity screen = start(ErrorActivity.class, error);
        text(screen, "Retry").performClick();
        assertTrue(screen.isFinishing());
        Intent launch = nextActivity();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        int afresh = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask checks that both flags are set and ignores any other flags on the intent.
        assertEquals(afresh, launch.getFlags() & afresh);
        start(LaunchActivity.class, launch);
        // Waits for the fresh start to fetch the status again and replace the maintenance flag.
        waitFor(() -> !DataService.getInstance().abStatus.getMaintenance());
        assertFalse("the fresh start fetched the status again", DataService.getInstance().abStatus.getMaintenance());
    }

    @Test
    public void hotNewSearchAndTheDealPageShowTheErrorScreenOnMaintenanceOrAnOutdatedVersionOnly() {
        // maintenance up to the latest version; below the lowest version; maintenance for a build newer than the latest
        double[][] statuses = {{1, 1.0, 1.0}, {0, 1.0, 1.1}, {1, 0.9, 1.0}};
        for (double[] s : statuses) {
            status(s[0] == 1, s[1], s[2]);
            for (Class<? extends Activity> screen : Arrays.asList(HotActivity.class, LiveActivity.class, SearchActivity.class, WebActivity.class)) {
                // WebActivity needs a deal's extras, so it gets dealPage, while the others start
                // with a bare intent.
                Activity shown = start(screen, screen == WebActivity.class ? dealPage() : new Intent(RuntimeEnvironment.getApplication(), screen));
                // Only the third status, with latest 0.9 below this 1.0 build, lets the screens
                // open. The other two must ask for the error screen and finish.
                assertEquals(screen.getSimpleName() + " " + Arrays.toString(s), s[1] == 0.9 ? null : ErrorActivity.class.getName(), nextScreen());
                assertEquals("a refused screen closes", s[1] != 0.9, shown.isFinishing());
            }
        }
    }

    @Test
    public void aFailedLoadOfDealsOrSearchResultsShowsTheErrorScreen() throws Exception {
        // the deals site answers with a server error
        System.setProperty("standin.data", Files.createTempDirectory("no-deals").toString());
        start(HotActivity.class);
        // Runs the load HotActivity requested on the test thread so its failure is seen at once.
        Robolectric.buildIntentService(DataService.class, nextService()).create().handleIntent();
        Intent error = nextActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        // Started from a service rather than an activity, which Android allows only with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((error.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Drops what was started so far, so the search check below sees only its own screen.
        nextScreen();
        close();

        Robolectric.buildIntentService(SearchService.class, search("coffee")).create().handleIntent();
        assertEquals(ErrorActivity.class.getName(), nextScreen());
        close();

        // a category page (whose first title match is dropped) that fails
        Activity live = start(LiveActivity.class);
        // Cleared so nextService returns the category load, not the load the screen started when
        // it opened.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        shadowOf(live).clickMenuItem(R.id.action_changeCat);
        ((Spinner) live.findViewById(R.id.catSpinner)).setSelection(16);
        // Lets the spinner's selection callback run and request the new category.
        idle(100);
        Robolectric.buildIntentService(DataService.class, nextService()).create().handleIntent();
        assertEquals(ErrorActivity.class.getName(), nextScreen());
    }

    @Test
    public void aSearchPageThatFailsAfterAGoodOneListsNothingOfTheGoodOne() throws Exception {
        Intent coffee = search("coffee");
        SearchService service = Robolectric.buildIntentService(SearchService.class, coffee).create().handleIntent().get();
        assertTrue(SearchService.searchArray.stream().anyMatch(d -> d instanceof dealInfo));
        System.setProperty("standin.data", Files.createTempDirectory("no-deals").toString());
        service.onStartCommand(coffee, 0, 2); // the same service, as a search queued behind the first
        // Waits for the service to stop itself after the failing page.
        TestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(ErrorActivity.class.getName(), nextScreen());
        // The failed page must also clear the good page's deals, so no stale results are listed.
        assertFalse(SearchService.searchArray.stream().anyMatch(d -> d instanceof dealInfo));
    }
}

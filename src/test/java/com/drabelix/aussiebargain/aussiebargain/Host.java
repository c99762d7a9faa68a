/*
 * Shared base for the Robolectric screen tests. StandInServer is started once per test class, and
 * every test begins with an empty ABUtils.ABStatus and no kept snackbars. After each test, the
 * activities it started are destroyed and the night mode is reset. The static helpers drive a
 * screen the way a test needs: start() records each activity in OPEN for close() to tear down.
 * started() and await() take the activities the app asked for, runServices() and loaded() run the
 * queued services, and texts(), row(), tap(), touch() and pull() read and work the views.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils;
import com.drabelix.aussiebargain.aussiebargain.helper.DataService;
import com.drabelix.aussiebargain.standin.StandInServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, and no more: the stand-in servers, starting activities and the services they ask
 * for, advancing the main looper (which delivers broadcasts) and reading what screens show.
 */
@RunWith(ProviderInstallingTestRunner.class)
public abstract class Host {
    /**
     * Every controller start() built, so close() can destroy them; it is static and shared, so
     * close() must empty it after each test.
     */
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    @BeforeClass
    public static void server() {
        // Host never stops the server; a test that stops it must start it again itself, or the
        // class's later tests have none.
        StandInServer.start();
    }

    /** The fetched app properties live in a singleton that outlives a test, and so do the snackbars kept. */
    @Before
    public void freshStatus() {
        // Maintenance flags, versions and announcements set by one test would otherwise still be
        // in the singleton when the next test starts.
        DataService.getInstance().abStatus = new ABUtils.ABStatus();
        ShadowBaseTransientBottomBar.SHOWN.clear();
    }

    @After
    public void after() {
        close();
        // LaunchActivityTest points this at a file in its temporary folder; clearing it keeps that
        // path out of later tests once the folder is gone.
        System.clearProperty("standin.properties");
    }

    /** Destroys the activities started and resets the night mode (AppCompatDelegate keeps both across tests). */
    static void close() {
        for (ActivityController<?> c : OPEN) {
            // A controller whose activity was already destroyed is skipped, so close() does not
            // drive its lifecycle a second time.
            if (!c.get().isDestroyed()) c.close();
        }
        OPEN.clear();
        // LaunchActivityTest checks the mode a launch sets, so each test must start from
        // follow-system again.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; tests seed this file (hasAlreadyRun, darkMode, fcm-id,
        // disableEbay) before starting a screen.
        return RuntimeEnvironment.getApplication().getSharedPreferences("AussiePrefs", 0);
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, resume and makes it visible before the
        // test touches its views.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        OPEN.add(controller);
        // Runs the main-looper work posted during setup and anything due within the next 100 ms of
        // looper time.
        idle(100);
        return controller.get();
    }

    /** Starts the activity named by a started intent, as Android would. */
    static Activity follow(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component; an implicit one such as ACTION_VIEW has no
        // component and throws NullPointerException here.
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    static void idle() {
        // Runs only the tasks already due and does not move the clock, unlike idle(ms).
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next activity the app started, or null. */
    static Intent started() {
        // Takes the intent off the queue, so a second call yields the next one;
        // assertNull(started()) checks that nothing else was asked for.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Lets an AsyncTask finish: advances the looper until an activity starts or a dialog shows. */
    static Intent await() throws InterruptedException {
        // At most 100 rounds: about 5 s of real sleep and 10 s of looper time before giving up.
        for (int i = 0; i < 100; i++) {
            // The activity is only peeked, then taken by started(); when only a dialog showed,
            // started() returns null, which is how LaunchActivityTest's launch() tells the two
            // apart.
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                    || ShadowDialog.getLatestDialog() != null) return started();
            // The real sleep gives work on other threads time to finish; the looper step then
            // delivers its result on the main thread.
            Thread.sleep(50);
            idle(100);
        }
        throw new AssertionError("nothing happened");
    }

    /** Runs each service started, one intent at a time as an IntentService does. */
    static List<Intent> runServices() throws ClassNotFoundException {
        List<Intent> ran = new ArrayList<>();
        // Polls again after every run, so services started while another one is handled are run
        // too, in the order they were queued.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ran.add(i)) {
            // A fresh service instance handles each intent and is destroyed after it.
            Robolectric.buildIntentService(Class.forName(i.getComponent().getClassName()).asSubclass(IntentService.class), i)
                    .create().handleIntent().destroy();
        }
        // Lets the main looper deliver what the services sent, such as broadcasts, before the
        // caller reads the screen.
        idle(100);
        return ran;
    }

    /** Runs the services: the page the last one fetched, or "nothing". */
    static String loaded() throws ClassNotFoundException {
        List<Intent> ran = runServices();
        // Only the last service's "theURL" is returned; "nothing" lets a test assert that an
        // action fetched no page.
        return ran.isEmpty() ? "nothing" : ran.get(ran.size() - 1).getStringExtra("theURL");
    }

    /** The view bound at a list position (-1: the footer), scrolled into sight. */
    static View row(RecyclerView list, int position) {
        // -1 means the last adapter position; with 26 rows it resolves to 25.
        int at = position < 0 ? list.getAdapter().getItemCount() - 1 : position;
        list.scrollToPosition(at);
        idle(50);
        // The holder exists only once the scroll has laid the row out, so a position past the end
        // throws here.
        return list.findViewHolderForAdapterPosition(at).itemView;
    }

    /** Asserts the row at a list position shows texts that start so. */
    static void shows(RecyclerView list, int position, String start) {
        String shown = texts(row(list, position));
        // A prefix check, so a test can pin the leading fields and ignore the rest.
        if (!shown.startsWith(start)) throw new AssertionError("row " + position + " shows " + shown);
    }

    static int count(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    /** Every shown text under a view, joined by " | ". */
    static String texts(View view) {
        // A view that is not VISIBLE yields "" with all its children, so hidden labels never
        // count.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Buttons are TextViews too; their text is returned and their children are not walked.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        // A view that is neither TextView nor ViewGroup yields "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = texts(((ViewGroup) view).getChildAt(i));
            // Empty children add no separator: children "A", "" and "B" give "A | B".
            if (!t.isEmpty()) out.append(out.length() > 0 ? " | " : "").append(t);
        }
        return out.toString();
    }

    /** Taps the shown view whose text this is. */
    static void tap(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any text that contains the label, ignoring case, so the loop
        // keeps only an exact match.
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (label.equals(((TextView) v).getText().toString())) {
                v.performClick();
                idle(100);
                return;
            }
        }
        throw new AssertionError("no " + label + " shown");
    }

    /** A finger's tap at a point of a view. */
    static void touch(View view, float x, float y) {
        // Down and up at the same view-relative point 50 ms apart; the footer tests use (0,0) and
        // the far corner to hit its two ends.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** Pull to refresh: the listener the gesture ends in. */
    static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // Calls the private listener's onRefresh directly, the call a finished pull gesture makes;
        // if no listener is set, this throws NullPointerException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle(100);
    }

    /** The latest toast's text, then forgets it. */
    static String toast() {
        String text = ShadowToast.getTextOfLatestToast();
        // After reset, a later call returns null unless a new toast shows, so a stale toast is
        // never read twice.
        ShadowToast.reset();
        return text;
    }
}

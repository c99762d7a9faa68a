/*
 * Shared helpers for the deal page, saved deal, reminder and submit tests. They start screens with
 * the extras the app's callers send, seed and read the saved deals database through DBService, and
 * inspect Robolectric shadows for the WebView, scheduled alarms, menus, dialogs and Snackbars.
 * Helpers that act on a screen end with idle so that queued main-thread work finishes before the
 * test asserts. After each test the database and preferences are reset so no test sees another's
 * saves.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.drabelix.aussiebargain.aussiebargain.saveDeal.DBService;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DealSaved;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DealSavedDB;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Base of the deal page, saved deals, reminder and submit tests: on top of the host's part (the
 * stand-in server serves Picasso's images), resets the preferences and closes the saved deals'
 * database after each test.
 */
public abstract class DealTestSupport extends Host {
    /**
     * Deal URLs are this prefix plus a node number, which the tests also use as the notification
     * ID and alarm request code.
     */
    static final String NODE = "https://www.ozbargain.com.au/node/";
    static final String ICON = "https://www.ozbargain.com.au/images/tv-55.png";
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void closeAll() {
        // Closing and clearing the singleton makes the next test open the database afresh instead
        // of reusing a closed connection.
        if (DealSavedDB.INSTANCE != null) DealSavedDB.INSTANCE.close();
        DealSavedDB.INSTANCE = null;
        // commit rather than apply, so the preferences are cleared before the next test starts.
        prefs().edit().clear().commit();
    }

    /** The extras the app's own callers send for a deal page opened from the given fields. */
    static Intent page(String mode, String url, String title) {
        Intent intent = new Intent(app(), WebActivity.class);
        intent.putExtra("EnumWeb", mode);
        intent.putExtra("theURL", url);
        intent.putExtra("theTitle", title);
        intent.putExtra("theIcon", ICON);
        intent.putExtra("dealTime", "2026-03-01 08:15");
        intent.putExtra("theCategory", "Computing");
        return intent;
    }

    static ShadowWebView web(WebActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.theWebKit));
    }

    /** Checks that the deal page loaded the URL and shows the title. */
    static void assertPage(WebActivity page, String url, String title) {
        assertEquals(url, web(page).getLastLoadedUrl());
        assertEquals(title, page.getSupportActionBar().getTitle());
    }

    /** A deal page opened with the extras of a push message's notification. */
    static WebActivity dealPage(int node) {
        // The title is Deal followed by the node, the same title seed gives its rows.
        return start(WebActivity.class, page("FCM", NODE + node, "Deal " + node));
    }

    static void seed(String uuid, int node, Date time) {
        DBService.getDbService().saveOneDeal(new DealSaved(uuid, ICON, "Deal " + node, "2026-03-01 08:15", "Computing", NODE + node, false, time), app());
    }

    /** Newest first; queued behind every earlier write. */
    static List<DealSaved> saved() throws Exception {
        return DBService.getDbService().getAllDeal(app());
    }

    /**
     * Today shifted by whole days, keeping the current time of day; assertReminder then sets the
     * hour and minute.
     */
    static Calendar day(int fromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, fromToday);
        return day;
    }

    /** Checks the newest saved deal's reminder at that day's hour and minute, and its alarm under the deal's node. */
    static void assertReminder(Calendar day, int hour, int minute, int node) throws Exception {
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        // Seconds are zeroed but the milliseconds keep the current clock's, so both sides are
        // compared in whole seconds: 9:40:00.372 and 9:40:00.000 both give the same value.
        day.set(Calendar.SECOND, 0);
        DealSaved row = saved().get(0);
        assertTrue(row.isSaveReminder());
        assertEquals(day.getTimeInMillis() / 1000, row.getSaveTime().getTime() / 1000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
        // The alarm must fire at exactly the stored save time and carry the node as its request
        // code.
        assertEquals(row.getSaveTime().getTime(), alarm.triggerAtTime);
        assertEquals(node, shadowOf(alarm.operation).getRequestCode());
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Picks an item of the activity's own toolbar menu (the deal page's, or the drawer screens'). */
    static void menu(Activity activity, int id) {
        Toolbar bar = activity.findViewById(R.id.toolbar);
        // The deal page's layout has its own toolbar, while screens built by BaseActivity use
        // baseToolbar.
        if (bar == null) bar = activity.findViewById(R.id.baseToolbar);
        bar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Collects root and every view below it, depth first, into all.
     */
    private static List<View> views(View root, List<View> all) {
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), all);
        }
        return all;
    }

    /** The text of the Snackbar last shown on the activity, or null, then forgets the ones shown there. */
    static String snack(Activity activity) {
        String text = TestSupport.snackbarText(activity);
        ShadowBaseTransientBottomBar.SHOWN.removeAll(ShadowBaseTransientBottomBar.on(activity));
        return text;
    }

    /** Presses a dialog's button: DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL. */
    static void answer(Dialog dialog, int which) {
        int[] buttons = {android.R.id.button1, android.R.id.button2, android.R.id.button3};
        // The button constants are -1, -2 and -3, so -1 - which maps positive to button1, negative
        // to button2 and neutral to button3.
        dialog.findViewById(buttons[-1 - which]).performClick();
        idle();
    }

    /** Presses the buttons below root that show the text. */
    static void press(View root, String text) {
        for (View view : views(root, new ArrayList<>())) {
            // Every matching button is clicked, not just the first, and contentEquals compares the
            // text whatever CharSequence type holds it.
            if (view instanceof Button && text.contentEquals(((Button) view).getText())) view.performClick();
        }
        idle();
    }
}

/*
 * Exercises Save and Remind from WebActivity's menu: a plain save, a save with a reminder picked
 * in two in-page pickers, and the refusals for saved deals, submit pages, past times and the
 * non-pro limit. The date picker is a fragment on the page. Its OK button adds a time fragment
 * tagged home only when the day is accepted, and pick relies on that to stop early. A non-pro user
 * with three saved deals gets a limit dialog whose buttons lead to a video offer or the about
 * screen, or just dismiss it. Setting skippedTutorial lifts the limit.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.Date;

/** Save and remind from the deal page's menu. */
public class SaveRemindTest extends DealTestSupport {
    /**
     * The snackbar text shown when the video offer is accepted and no video loads, as in these
     * tests.
     */
    private static final String NO_VIDEO = "Error Loading/No Video at the moment. Please try again.";

    /** Picks a day on the shown date picker; then, unless the day is refused, the time. */
    private static void pick(WebActivity page, Calendar day, int hour, int minute) {
        ((DatePicker) page.findViewById(R.id.optionDate)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The date fragment's OK button is found by its text inside the fragment's view.
        press(page.getSupportFragmentManager().findFragmentById(R.id.datePickerFragment).getView(), "OK");
        Fragment time = page.getSupportFragmentManager().findFragmentByTag("home");
        // A refused day adds no home fragment, so no time is picked.
        if (time == null) return;
        TimePicker picker = page.findViewById(R.id.optionTime);
        picker.setHour(hour);
        picker.setMinute(minute);
        press(time.getView(), "OK");
    }

    @Test
    public void remindSavesTheDealWithItsReminderAndSetsTheAlarm() throws Exception {
        WebActivity page = dealPage(123456);
        menu(page, R.id.action_remind);
        Fragment date = page.getSupportFragmentManager().findFragmentById(R.id.datePickerFragment);
        // Remind shows the date fragment before anything is saved.
        assertFalse(date.isHidden());
        Calendar when = day(1);
        pick(page, when, 10, 30);

        assertEquals("Deal Saved Successfully", snack(page));
        // After a successful reminder, the date fragment is hidden again and the home time
        // fragment is gone.
        assertTrue(date.isHidden());
        assertNull(page.getSupportFragmentManager().findFragmentByTag("home"));
        assertEquals("Deal 123456", saved().get(0).getSaveTitle());
        assertReminder(when, 10, 30, 123456);
    }

    @Test
    public void savedDealsAndSubmitPagesRefuseSaveAndRemind() throws Exception {
        // Seeds node 910002, so its page counts as an already saved deal.
        seed("f1d2c3b4-0000-4000-8000-000000000001", 910002, new Date());
        WebActivity known = dealPage(910002);
        menu(known, R.id.action_save);
        assertEquals("Deal Already Saved", snack(known));
        menu(known, R.id.action_remind);
        assertEquals("Deal Already Saved", snack(known));
        // Neither refused action adds a row.
        assertEquals(1, saved().size());

        WebActivity fresh = dealPage(910003);
        menu(fresh, R.id.action_save);
        assertEquals("Deal Saved Successfully", snack(fresh));
        // A plain save stores the deal without a reminder.
        assertFalse(saved().get(0).isSaveReminder());
        menu(fresh, R.id.action_save);
        assertEquals("Deal Already Saved", snack(fresh));
        assertEquals(2, saved().size());

        Intent submitIntent = new Intent(app(), WebActivity.class).putExtra("EnumWeb", "SUBMIT")
                .putExtra("submitURL", "http://www.ozbargain.com.au/deals/submit?edit[title]=Sale");
        // A SUBMIT page is refused for both actions, and the date picker stays hidden.
        WebActivity submit = start(WebActivity.class, submitIntent);
        menu(submit, R.id.action_save);
        assertEquals("Cannot Save", snack(submit));
        menu(submit, R.id.action_remind);
        assertEquals("Cannot Save", snack(submit));
        assertTrue(submit.getSupportFragmentManager().findFragmentById(R.id.datePickerFragment).isHidden());
        assertEquals(2, saved().size());
    }

    @Test
    public void pastDatesAndTimesAreRefused() throws Exception {
        WebActivity page = dealPage(910004);
        menu(page, R.id.action_remind);
        // Yesterday is refused at the date step, so the time fragment never appears.
        pick(page, day(-1), 23, 59);
        assertEquals("Date cannot be before Today", snack(page));
        assertNull(page.getSupportFragmentManager().findFragmentByTag("home"));
        // Today at 00:00 passes the date step and is then refused at the time step.
        pick(page, day(0), 0, 0);
        assertEquals("Time cannot be before now", snack(page));
        assertTrue(saved().isEmpty());
        assertTrue(alarms().isEmpty());
    }

    private static AlertDialog limitDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Every limit dialog carries this title. The helper checks it before the caller presses a
        // button.
        assertEquals("You've reached the maximum number of save for Non-Pro users.", shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void nonProUsersAtThreeSavedDealsGetTheVideoOfferInstead() throws Exception {
        // Three seeded deals put a non-pro user at the limit.
        for (int node = 1; node <= 3; node++) seed("a-" + node, 910010 + node, new Date());
        assertEquals(3, saved().size());
        WebActivity page = dealPage(910020);
        menu(page, R.id.action_remind);
        // At the limit, Remind shows the dialog after the pickers. The negative button only
        // dismisses it, so no alarm is set.
        pick(page, day(1), 9, 0);
        answer(limitDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(alarms().isEmpty());

        menu(page, R.id.action_save);
        answer(limitDialog(), AlertDialog.BUTTON_NEUTRAL);
        // The neutral button opens the about screen.
        assertEquals(AboutActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        menu(page, R.id.action_save);
        answer(limitDialog(), AlertDialog.BUTTON_POSITIVE);
        // The positive button tries the video offer. Without a video, the deal stays unsaved.
        assertEquals(NO_VIDEO, snack(page));
        assertEquals(3, saved().size());
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void proUsersAreNotLimited() throws Exception {
        // skippedTutorial true makes the user pro, so the fourth save goes through.
        prefs().edit().putBoolean("skippedTutorial", true).commit();
        for (int node = 1; node <= 3; node++) seed("b-" + node, 910030 + node, new Date());
        WebActivity page = dealPage(910040);
        menu(page, R.id.action_save);
        assertEquals("Deal Saved Successfully", snack(page));
        assertEquals(4, saved().size());
    }
}

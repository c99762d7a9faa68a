/*
 * Checks the saved deals screen against deals seeded straight into the database: list order, the
 * empty-state fragment, and each action reached from a row's bottom sheet. Each test opens a new
 * SaveActivity and reads rows from its RecyclerView adapter, while saved() gives the stored rows
 * to compare with. Row actions go through sheet, which clicks a row and then an item of the latest
 * dialog, so the row must be laid out first. A reminder is answered through a date dialog and then
 * a time dialog, and checked against the scheduled alarms.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The saved deals list and its row actions. */
public class SaveActivityTest extends DealTestSupport {

    private static SaveActivity savedDeals() {
        return start(SaveActivity.class, new Intent(app(), SaveActivity.class));
    }

    private static RecyclerView list(SaveActivity screen) {
        return screen.findViewById(R.id.savedRecycle);
    }

    private static int count(SaveActivity screen) {
        return list(screen).getAdapter().getItemCount();
    }

    private static boolean emptyShown(SaveActivity screen) {
        // The empty-state message is a fragment that is hidden, not removed, while deals exist, so
        // this reads its hidden flag.
        return !screen.getSupportFragmentManager().findFragmentById(R.id.emptySavedFragment).isHidden();
    }

    private static View row(SaveActivity screen, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so a
        // position without a laid-out row throws NullPointerException here.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(SaveActivity screen, int position, int field) {
        return ((TextView) row(screen, position).findViewById(field)).getText().toString();
    }

    /** Taps a row, then one action of its bottom sheet. */
    private static void sheet(SaveActivity screen, int position, int action) {
        row(screen, position).performClick();
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        // Lets the action's posted work finish before the caller reads the list, the database or
        // the snackbar.
        idle();
    }

    @Test
    public void savedDealsListNewestFirstAndOpenOnTheDealPage() {
        // The deals are seeded oldest first yet listed newest first, so the order follows the
        // seeded time rather than the order of insertion.
        seed("old", 910051, day(-2).getTime());
        seed("new", 910052, day(-1).getTime());
        SaveActivity screen = savedDeals();
        assertFalse(emptyShown(screen));
        assertEquals(2, count(screen));
        assertEquals("Deal 910052", text(screen, 0, R.id.savTitle));
        assertEquals("Deal 910051", text(screen, 1, R.id.savTitle));

        sheet(screen, 1, R.id.actionSheet_view);
        // The view action starts WebActivity. The started intent is launched here to check that
        // row 1 opens on deal 910051.
        WebActivity page = start(WebActivity.class, shadowOf(screen).getNextStartedActivity());
        assertPage(page, NODE + 910051, "Deal 910051");
    }

    @Test
    public void deleteAllAsksFirstAndAnEmptyListSaysSo() throws Exception {
        SaveActivity empty = savedDeals();
        assertTrue(emptyShown(empty));
        // Delete all on an empty list shows only a snackbar and no confirmation dialog.
        menu(empty, R.id.action_deleteAll);
        assertEquals("Mate. It's empty.", snack(empty));

        seed("one", 910061, day(-1).getTime());
        seed("two", 910062, day(-2).getTime());
        SaveActivity screen = savedDeals();
        menu(screen, R.id.action_deleteAll);
        // The negative answer keeps both deals. Only the positive answer below deletes them.
        answer(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, saved().size());
        menu(screen, R.id.action_deleteAll);
        answer(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Deleted all saved deals", snack(screen));
        assertEquals(0, count(screen));
        assertTrue(saved().isEmpty());
        assertTrue(emptyShown(screen));
    }

    @Test
    public void deleteRemovesTheRowAndItsStoredDeal() throws Exception {
        seed("keep", 910071, day(-2).getTime());
        seed("drop", 910072, day(-1).getTime());
        SaveActivity screen = savedDeals();
        // Row 0 is the newer deal, "drop", so "keep" is the one left.
        sheet(screen, 0, R.id.actionSheet_delete);
        assertEquals("Deal Deleted", snack(screen));
        assertEquals(1, count(screen));
        assertEquals("keep", saved().get(0).getSaveUUID());
        assertEquals(1, saved().size());
        assertFalse(emptyShown(screen));
        // Deleting the last row brings the empty-state fragment back.
        sheet(screen, 0, R.id.actionSheet_delete);
        assertTrue(saved().isEmpty());
        assertTrue(emptyShown(screen));
    }

    /** Answers the reminder's date dialog, then its time dialog. */
    private static void remindAt(SaveActivity screen, Calendar day, int hour, int minute) {
        sheet(screen, 0, R.id.actionSheet_Edit);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date is set on the dialog before the positive answer, which reads it.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        answer(date, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        answer(time, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aReminderIsSetThroughTheDialogsAndDisabledAgain() throws Exception {
        seed("remind", 910081, day(-1).getTime());
        SaveActivity screen = savedDeals();
        // Yesterday at 23:59 is before now at any time of day, so it is refused and no alarm is
        // set.
        remindAt(screen, day(-1), 23, 59);
        assertEquals("Reminder cannot be before now", snack(screen));
        assertTrue(alarms().isEmpty());
        assertFalse(saved().get(0).isSaveReminder());

        Calendar when = day(1);
        remindAt(screen, when, 9, 15);
        assertEquals("Reminder Successfully Added", snack(screen));
        assertReminder(when, 9, 15, 910081);
        idle();
        assertEquals(new SimpleDateFormat("dd/MM/yy - HH:mm", Locale.getDefault()).format(when.getTime()), text(screen, 0, R.id.savReminderDate));

        // On a row that already has a reminder, Edit turns the reminder off instead of opening the
        // dialogs. The alarm is cancelled and the stored flag is cleared.
        sheet(screen, 0, R.id.actionSheet_Edit);
        assertEquals("Reminder Disabled", snack(screen));
        assertTrue(alarms().isEmpty());
        assertFalse(saved().get(0).isSaveReminder());
    }
}

/*
 * Walks the app's first launch as a user would and prints each step instead of asserting. It
 * starts the launch screen with a launcher intent and follows each activity the app asks for,
 * pressing Next on tutorial pages until the tutorial asks for another screen. It then runs the
 * queued services and prints the hot deals list row by row. The output is for a person to read;
 * the test fails only if a step throws, for example on a missing view or row.
 */
package com.drabelix.aussiebargain.aussiebargain;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.drabelix.aussiebargain.aussiebargain.helper.DataService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its launcher icon does, with the stand-in servers up, and prints what each
 * screen shows: the launch decision, the tutorial's pages as Next is pressed, then the hot deals.
 * Run: mvn -B -q test -Dtest=StartApp (surefire's default includes leave it out of mvn test)
 */
public class StartApp extends Host {

    @Test
    public void start() throws Exception {
        Activity screen = start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Intent next = await();
        System.out.println("LaunchActivity: app properties " + DataService.getInstance().abStatus);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("  dialog: " + (dialog == null ? "none" : texts(dialog.getWindow().getDecorView())));
        for (NotificationChannel c : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannels())
            System.out.println("  notification channel " + c.getId());
        // Loops while the last screen asked for another; the tutorial loop sets next when Next
        // makes it start one.
        while (next != null) {
            System.out.println("-> " + next.getComponent().getShortClassName());
            screen = follow(next);
            // Cleared so that a screen which starts nothing ends the walk.
            next = null;
            // The page counter only labels output; the loop ends once Next makes the tutorial ask
            // for another screen.
            for (int page = 1; screen instanceof TutorialActivity && next == null; page++) {
                // Only visible fragments are printed, which is the page now on screen.
                for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments())
                    if (f.isVisible()) System.out.println("  page " + page + ": " + texts(f.getView()));
                tap(screen.getWindow().getDecorView(), "Next");
                next = started();
            }
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) System.out.println("  announcement: " + texts(d.getWindow().getDecorView()));
        for (Intent i : runServices()) System.out.println("  service " + i.getComponent().getShortClassName() + " " + i.getStringExtra("theURL"));
        RecyclerView rows = screen.findViewById(R.id.hotRecycle);
        // count minus one leaves out the footer, which is printed separately below.
        for (int i = 0; i < count(rows) - 1; i++) {
            View r = row(rows, i);
            // Rows with savTitle are deal rows; the others print as item rows, with a prime marker
            // when that view is visible.
            System.out.println(r.findViewById(R.id.savTitle) != null
                    ? String.format("  %2d %s | +%s -%s | %s |%s | %s", i, text(r, R.id.savTitle), text(r, R.id.rowUp),
                    text(r, R.id.rowDown), text(r, R.id.savCat), text(r, R.id.savOZURL), text(r, R.id.rowStatus))
                    : String.format("  %2d [Amazon] %s%s", i, texts(r),
                    r.findViewById(R.id.amazonPrimeEligible).getVisibility() == View.VISIBLE ? " | prime" : ""));
        }
        System.out.println("  footer: " + texts(row(rows, -1)));
    }

    /**
     * The id must name a TextView in the row: another view type throws ClassCastException and a
     * missing id throws NullPointerException.
     */
    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}

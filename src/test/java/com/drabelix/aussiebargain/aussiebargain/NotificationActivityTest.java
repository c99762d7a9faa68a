/*
 * Tests the notification settings screen: hot and live category switches, each section with an All
 * switch, up to three keywords, and saving a subscription that is read back through the http
 * helper. open() waits until the save button is enabled before returning. save() clicks it and
 * waits for the snackbar to show a final result. The tests cover a save and a reload, keyword
 * rules, section locking and collapsing, and a server that is down on open and save.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static com.drabelix.aussiebargain.aussiebargain.TestSupport.clickSnackbarAction;
import static com.drabelix.aussiebargain.aussiebargain.TestSupport.clickDialogButton;
import static com.drabelix.aussiebargain.aussiebargain.TestSupport.dialogText;
import static com.drabelix.aussiebargain.aussiebargain.TestSupport.http;
import static com.drabelix.aussiebargain.aussiebargain.TestSupport.idleUntil;
import static com.drabelix.aussiebargain.aussiebargain.TestSupport.snackbarText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import co.lujun.androidtagview.TagContainerLayout;

import com.drabelix.aussiebargain.standin.ShadowFirebaseInstanceId;
import com.drabelix.aussiebargain.standin.StandInServer;
import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The notification settings screen against the stand-in's subscription endpoints. */
public class NotificationActivityTest extends Host {
    /** Opens the screen with this intent and waits until the stored subscription has been applied. */
    private NotificationActivity open(Intent intent) throws InterruptedException {
        NotificationActivity a = start(NotificationActivity.class, intent);
        idleUntil(() -> a.findViewById(R.id.notificationSaveButton).isEnabled());
        return a;
    }

    private NotificationActivity open() throws InterruptedException {
        // An explicit intent, so the screen starts as if opened from within the app.
        return open(new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class));
    }

    private static Switch sw(NotificationActivity a, int id) {
        return a.findViewById(id);
    }

    private static List<String> tags(NotificationActivity a) {
        return ((TagContainerLayout) a.findViewById(R.id.tagContainer)).getTags();
    }

    private static void addKeyword(NotificationActivity a, String word) {
        ((EditText) a.findViewById(R.id.keywordInput)).setText(word);
        a.findViewById(R.id.addKeywordButton).performClick();
    }

    private static void save(NotificationActivity a) throws InterruptedException {
        a.findViewById(R.id.notificationSaveButton).performClick();
        // The snackbar first shows an Updating message, so only a different text means the save
        // has finished.
        idleUntil(() -> snackbarText(a) != null && !snackbarText(a).startsWith("Updating"));
    }

    @Test
    public void drawerOpensTheSettingsWhichSaveAndLoadBack() throws Exception {
        SubmitActivity host = start(SubmitActivity.class, new Intent(RuntimeEnvironment.getApplication(), SubmitActivity.class));
        ((NavigationView) host.findViewById(R.id.baseNavigation)).getMenu().performIdentifierAction(R.id.navNotification, 0);
        NotificationActivity a = open(shadowOf(host).getNextStartedActivity());
        String id = prefs().getString("fcm-id", "");
        // Before any save, the subscription for this fcm-id reads "N/A".
        assertEquals("N/A", http("https://deals.example/subget?t=" + id, null));

        // These turn hot All and live Computing on and add one keyword.
        sw(a, R.id.hot_All).performClick();
        sw(a, R.id.live_Computing).performClick();
        addKeyword(a, "ebay");
        save(a);
        assertEquals("Successfully updated notification.", snackbarText(a));
        // The snackbar's action opens the "Notification Set" dialog, and its positive button
        // finishes the screen.
        clickSnackbarAction(a);
        assertEquals("Notification Set", dialogText(androidx.appcompat.R.id.alertTitle));
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        JSONObject sub = new JSONObject(http("https://deals.example/subget?t=" + id, null));
        assertEquals(ShadowFirebaseInstanceId.TOKEN, sub.getString("token"));
        JSONObject ch = sub.getJSONObject("channels");
        // Hot All stores OZ-HOT-ALL only: the hot categories it checks are stored false, while
        // live Computing is stored on its own.
        assertTrue(ch.getBoolean("OZ-ALL") && ch.getBoolean("OZ-ANDROID") && ch.getBoolean("OZ-HOT-ALL"));
        assertFalse(ch.getBoolean("OZ-HOT-COMPUTING") || ch.getBoolean("OZ-LIVE-ALL") || ch.getBoolean("OZ-LIVE-AUTOMOTIVE"));
        assertTrue(ch.getBoolean("OZ-LIVE-COMPUTING"));
        // The keyword is stored upper-cased, as "EBAY".
        assertEquals("[\"EBAY\"]", sub.getJSONArray("topics").toString());
        assertFalse(sub.getBoolean("pro"));
        assertEquals("v1.0", sub.getString("version"));
        assertFalse(sub.getString("device").isEmpty());

        // Reopening applies the stored subscription: hot All checks and locks its categories,
        // while live Computing stays checked and clickable.
        NotificationActivity again = open();
        assertTrue(sw(again, R.id.hot_All).isChecked() && sw(again, R.id.hot_Travel).isChecked());
        assertFalse(sw(again, R.id.hot_Travel).isClickable());
        assertTrue(sw(again, R.id.live_Computing).isChecked() && sw(again, R.id.live_Computing).isClickable());
        assertFalse(sw(again, R.id.live_All).isChecked() || sw(again, R.id.live_Auto).isChecked());
        assertEquals(Arrays.asList("EBAY"), tags(again));
    }

    @Test
    public void keywordsAreCheckedUpperCasedLimitedAndRemovable() throws Exception {
        NotificationActivity a = open();
        // Lengths 0, 1 and 21 are refused; the test then takes 2 and 20, so the allowed range is 2
        // to 20 inclusive.
        String[][] refused = {{"", "cannot be empty"}, {"a", "minimum character is 2"}, {"abcdefghijklmnopqrstu", "maximum character is 20"}};
        for (String[] r : refused) {
            addKeyword(a, r[0]);
            assertEquals("Keyword " + r[1] + ".", dialogText(android.R.id.message));
        }
        addKeyword(a, "ebay");
        // "eBay" is refused as a duplicate of "ebay", since keywords are compared upper-cased.
        addKeyword(a, "eBay");
        assertEquals("Keyword already exists.", dialogText(android.R.id.message));
        addKeyword(a, "ab");
        addKeyword(a, "abcdefghijklmnopqrst");
        assertEquals(Arrays.asList("EBAY", "AB", "ABCDEFGHIJKLMNOPQRST"), tags(a));

        // A fourth keyword opens the Keyword Limit dialog; its neutral button ends in an error
        // snackbar and leaves three tags.
        addKeyword(a, "four");
        assertEquals("Keyword Limit", dialogText(androidx.appcompat.R.id.alertTitle));
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        idleUntil(() -> snackbarText(a) != null);
        assertEquals("Error Loading/No Video at the moment. Please try again.", snackbarText(a));
        assertEquals(3, tags(a).size());
        // With skippedTutorial set, the same fourth keyword is accepted.
        prefs().edit().putBoolean("skippedTutorial", true).commit();
        addKeyword(a, "four");
        assertEquals(Arrays.asList("EBAY", "AB", "ABCDEFGHIJKLMNOPQRST", "FOUR"), tags(a));

        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tagContainer)).getChildAt(0)).getChildAt(1).performClick();
        assertEquals(Arrays.asList("AB", "ABCDEFGHIJKLMNOPQRST", "FOUR"), tags(a));
    }

    @Test
    public void allSwitchLocksItsSectionAndButtonsCollapseAndExplain() throws Exception {
        NotificationActivity a = open();
        int[][] sections = {{R.id.hotSection, R.id.hot_All, R.id.hotCollapseButton}, {R.id.liveSection, R.id.live_All, R.id.liveCollapseButton}};
        for (int[] s : sections) {
            ViewGroup section = a.findViewById(s[0]);
            // A category is turned on first, so the loop also shows All off clearing it: All on
            // checks and locks every other switch, and All off unchecks and unlocks them.
            section.getChildAt(3).performClick();
            for (boolean on : new boolean[]{true, false}) {
                sw(a, s[1]).performClick();
                for (int i = 0; i < section.getChildCount(); i++) {
                    Switch category = (Switch) section.getChildAt(i);
                    if (category.getId() == s[1]) continue;
                    assertEquals(on, category.isChecked());
                    assertEquals(!on, category.isClickable());
                }
            }
            // Each collapse button toggles its section between GONE and VISIBLE.
            a.findViewById(s[2]).performClick();
            assertEquals(View.GONE, section.getVisibility());
            a.findViewById(s[2]).performClick();
            assertEquals(View.VISIBLE, section.getVisibility());
        }
        a.findViewById(R.id.keywordCollapseButton).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.keywordSection).getVisibility());

        ViewGroup column = (ViewGroup) a.findViewById(R.id.keywordSection).getParent();
        // The last view in the keyword column opens the Notification Info dialog.
        column.getChildAt(column.getChildCount() - 1).performClick();
        assertEquals("Notification Info", dialogText(androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void unreachableServerLeavesTheScreenUsableAndSaveReportsFailureThenTryAgainSaves() throws Exception {
        // The server is started once per class, so the finally block must start it again or later
        // tests lose it.
        StandInServer.stop();
        NotificationActivity a;
        try {
            a = open();
            // A failed load still enables the screen, so open() returns and keywords can still be
            // added.
            assertTrue(a.findViewById(R.id.addKeywordButton).isEnabled());
            save(a);
            assertEquals("Failed to update notification.", snackbarText(a));
        } finally {
            StandInServer.start();
        }
        // After a failure, the snackbar's action saves again, now against the restarted server.
        clickSnackbarAction(a);
        idleUntil(() -> "Successfully updated notification.".equals(snackbarText(a)));
        assertEquals("Successfully updated notification.", snackbarText(a));
        assertFalse(a.isFinishing());
        // After a success, the action opens the dialog, and its neutral button opens a help page
        // and finishes the screen.
        clickSnackbarAction(a);
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://deals.example/redir/oz-android-doze.html", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
    }
}

/*
 * Tests what LaunchActivity leads to. launch() starts the screen, waits with await() for an
 * activity or a dialog, and returns the activity's short class name or the dialog's visible texts.
 * The tests cover first and later runs, the properties file StandInServer reads through the
 * standin.properties path, and a web-link extra that opens a link instead.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.appcompat.app.AppCompatDelegate;

import com.drabelix.aussiebargain.aussiebargain.helper.DataService;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LaunchActivityTest extends Host {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Set<String> channels() {
        // A TreeSet sorts the ids, so toString() gives a fixed order to compare.
        Set<String> ids = new TreeSet<>();
        for (NotificationChannel c : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getNotificationChannels())
            ids.add(c.getId());
        return ids;
    }

    /** What the launch led to: the screen it started, or the dialog it showed. */
    private static String launch() throws Exception {
        // Clears the previous case's dialog, which await() would otherwise take as this launch's
        // result.
        ShadowDialog.reset();
        start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent next = await();
        // getShortClassName is relative to the package, hence ".TutorialActivity".
        return next != null ? next.getComponent().getShortClassName() : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void firstRunFetchesThePropertiesAndOpensTheTutorialWithChannels() throws Exception {
        // A first run ends in the tutorial and also fetches the properties, creates three
        // channels, stores an fcm-id of 36 characters and sets light mode.
        assertEquals(".TutorialActivity", launch());
        assertEquals(1.0, DataService.getInstance().abStatus.getLatest(), 0.0);
        assertEquals("[LOCAL_REMINDER, REMOTE_HOT, REMOTE_LIVE]", channels().toString());
        assertEquals(36, prefs().getString("fcm-id", "").length());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void laterRunsOpenHotDealsInTheSavedDarkModeKeepingFcmId() throws Exception {
        // Seeded and committed before launch, so this counts as a later run with dark mode saved.
        prefs().edit().putBoolean("hasAlreadyRun", true).putBoolean("darkMode", true).putString("fcm-id", "device-1").commit();
        assertEquals(".HotActivity", launch());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Ten more rounds give any delayed second start a chance to happen before asserting that
        // none did.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertNull("HotActivity started again", started());
        assertEquals("device-1", prefs().getString("fcm-id", ""));
        // Channels are created only on the first run, as the previous test shows.
        assertTrue(channels().isEmpty());
    }

    @Test
    public void maintenanceUpToLatestThenLowestBeforeLatestAndFailuresGoOn() throws Exception {
        // Build 1.0. Maintenance with latest 1.0 shows its dialog; maintenance with latest 0.9
        // does not block. Lowest 2.0 shows Outdated whether or not maintenance is set, and latest
        // 2.0 over lowest 1.0 offers a New Version. A file without lowest, or no file, still leads
        // on to the tutorial.
        String[][] cases = {
                {"{\"latest\":1.0,\"lowest\":1.0,\"maintenance\":true}", "Maintenance Mode"},
                {"{\"latest\":0.9,\"lowest\":0.5,\"maintenance\":true}", ".TutorialActivity"},
                {"{\"latest\":0.9,\"lowest\":2.0,\"maintenance\":true}", "Outdated Version"},
                {"{\"latest\":3.0,\"lowest\":2.0,\"maintenance\":false}", "Outdated Version"},
                {"{\"latest\":2.0,\"lowest\":1.0,\"maintenance\":false}", "New Version"},
                {"{\"latest\":2.0,\"maintenance\":true}", ".TutorialActivity"},
                {null, ".TutorialActivity"}};
        for (String[] c : cases) {
            File file = new File(tmp.getRoot(), "android.json");
            // Deleting first means the null case really has no file.
            file.delete();
            if (c[0] != null) Files.write(file.toPath(), c[0].getBytes());
            System.setProperty("standin.properties", file.getPath());
            String seen = launch();
            // Dialog texts carry the title first, then the message and buttons, so only the start
            // is compared.
            assertTrue(c[0] + " gave " + seen, seen.startsWith(c[1]));
            // The New Version dialog lets the user go on: Later leads to the tutorial within a
            // second.
            if (c[1].equals("New Version")) {
                tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Later");
                idle(1000);
                assertEquals(TutorialActivity.class.getName(), started().getComponent().getClassName());
            }
            // Each case needs a fresh LaunchActivity and an empty OPEN.
            close();
        }
    }

    @Test
    public void aWebLinkExtraOpensTheLinkInstead() throws Exception {
        // With web-link the launch asks for ACTION_VIEW on that link and finishes itself.
        Activity launch = start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("web-link", "https://app.example/news"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/news", view.getDataString());
        assertTrue(launch.isFinishing());
        idle(2000);
        // Two seconds on, no other screen has been started after the link.
        assertNull(started());
    }
}

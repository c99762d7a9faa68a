/*
 * Feeds push messages to a real FCMHandler service on a worker thread and checks the notifications
 * it posts, the token it reports, and what the notification's Save Deal action does. Messages are
 * plain string bundles wrapped in RemoteMessage. Deal messages always carry node 910001, which is
 * also the notification id looked up afterwards. Pressing the action sends its PendingIntent to
 * FCMReceiver through the manifest, and the main looper is idled so the save runs before DBService
 * is read. Saving follows the pro rules: three deals for a non-pro user, no limit once
 * skippedTutorial is true.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static com.drabelix.aussiebargain.aussiebargain.TestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.drabelix.aussiebargain.aussiebargain.helper.DataService;
import com.drabelix.aussiebargain.aussiebargain.notificationService.FCMHandler;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DBService;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DealSaved;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DealSavedDB;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push messages (FCMHandler) and saving a deal from its notification (FCMReceiver). */
public class PushMessageTest extends Host {
    /**
     * The deal URL used by every deal message. It is compared with the saved deal's URL and with
     * the web intent's theURL extra.
     */
    private static final String DEAL = "https://www.ozbargain.com.au/node/910001";
    private Application app;
    private FCMHandler handler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the shared database instance makes the next access build one for this test's
        // application instead of reusing an instance left by an earlier test.
        DealSavedDB.INSTANCE = null;
        // create() runs the service's onCreate, so the handler is ready before any message
        // arrives.
        handler = Robolectric.buildService(FCMHandler.class).create().get();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Runs the handler on a worker thread, as the messaging service does. */
    private void onWorker(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        // join makes the call synchronous for the test, so the assertions run only after the
        // handler has finished on its thread.
        t.join();
    }

    private void receive(String... keysAndValues) throws InterruptedException {
        Bundle b = new Bundle();
        // Arguments are read as key and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException when the last key looks for its value.
        for (int i = 0; i < keysAndValues.length; i += 2) b.putString(keysAndValues[i], keysAndValues[i + 1]);
        onWorker(() -> handler.onMessageReceived(new RemoteMessage(b)));
    }

    private void receiveDeal(String liveOrHot, String dealTime) throws InterruptedException {
        // channel_id is REMOTE_ plus the upper-cased liveOrHot value: live gives REMOTE_LIVE and
        // hot gives REMOTE_HOT, as the first two tests check.
        receive("liveOrHot", liveOrHot, "image", "https://www.ozbargain.com.au/images/tv-55.png", "title", "Hot deal",
                "body", "55 Inch 4K Smart TV $399", "deal-url", DEAL, "channel_id", "REMOTE_" + liveOrHot.toUpperCase(),
                "deal-cat", "Electrical & Electronics", "deal-time", dealTime, "node", "910001");
    }

    /** Presses Save Deal: its broadcast reaches FCMReceiver through the manifest on the main looper. */
    private void saveFromNotification() throws Exception {
        // The first action is Save Deal, and send() fires its broadcast.
        notifications().getNotification(910001).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<DealSaved> saved() throws Exception {
        return DBService.getDbService().getAllDeal(app);
    }

    @Test
    public void newTokenIsReportedAndADealMessagePostsASaveableNotification() throws Exception {
        prefs().edit().putString("fcm-id", "device-12").commit();
        // Seeds device-12's subscription with an old token, so the read-back below shows that the
        // report replaced it.
        http("https://deals.example/subsave", "{\"id\":\"device-12\",\"token\":\"old\"}");
        onWorker(() -> handler.onNewToken("fresh-token"));
        // With an fcm-id already stored, the new token is reported under that id.
        assertEquals("fresh-token", new JSONObject(http("https://deals.example/subget?t=device-12", null)).getString("token"));

        receiveDeal("live", "Sun, 01 Mar 2026 08:15:00 +1100");
        assertEquals(1.0, DataService.getInstance().abStatus.getLatest(), 0.0);
        Notification n = notifications().getNotification(910001);
        assertEquals("REMOTE_LIVE", n.getChannelId());
        assertEquals("Hot deal", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Save Deal", n.actions[0].title);
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE));
        // The content intent is a back stack: LiveActivity sits under the WebActivity that shows
        // the deal.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(LiveActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(WebActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals("FCM", stack[1].getStringExtra("EnumWeb"));
        assertEquals(DEAL, stack[1].getStringExtra("theURL"));
        assertEquals("55 Inch 4K Smart TV $399", stack[1].getStringExtra("theTitle"));
    }

    @Test
    public void hotDealsOpenOverHotWebLinksOpenTheLinkAndANewDeviceGetsAnId() throws Exception {
        receiveDeal("hot", "Sun, 01 Mar 2026 08:15:00 +1100");
        Notification n = notifications().getNotification(910001);
        assertEquals("REMOTE_HOT", n.getChannelId());
        assertEquals(HotActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntents()[0].getComponent().getClassName());

        // A message with web-link and gcm.n notification fields posts a second notification that
        // opens the link with a VIEW intent instead of opening an app screen.
        receive("web-link", "https://app.example/status/", "gcm.n.e", "1", "gcm.n.title", "News", "gcm.n.body", "Read this");
        assertEquals(2, notifications().size());
        Notification link = notifications().getAllNotifications().stream()
                .filter(x -> "News".equals(x.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
        Intent view = shadowOf(link.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/status/", view.getDataString());

        // An empty message posts nothing, so the count stays at 2.
        receive();
        assertEquals(2, notifications().size());

        onWorker(() -> handler.onNewToken("first-token"));
        // With no stored fcm-id, the handler creates one. UUID.fromString throws if the value is
        // not a UUID, and that includes the empty default, so the test fails.
        UUID.fromString(prefs().getString("fcm-id", ""));
    }

    @Test
    public void saveDealActionSavesTheDealAndClearsItsNotification() throws Exception {
        receiveDeal("live", "Sun, 01 Mar 2026 08:15:00 +1100");
        saveFromNotification();
        List<DealSaved> deals = saved();
        assertEquals(1, deals.size());
        DealSaved d = deals.get(0);
        assertEquals("55 Inch 4K Smart TV $399", d.getSaveTitle());
        assertEquals(DEAL, d.getSaveOZUrl());
        // The message's deal-time is stored as its day in dd/MM/yy form.
        assertEquals("01/03/26", d.getSaveDealTime());
        assertEquals("Electrical & Electronics", d.getSaveCategory());
        assertNull(notifications().getNotification(910001));
    }

    @Test
    public void nonProSavesStopAtThreeAndABadTimeIsAFailure() throws Exception {
        // Four saves as a non-pro user: the fourth is refused and posts notification 777 instead
        // of saving.
        for (int i = 0; i < 4; i++) {
            receiveDeal("hot", "Tue, 09 Dec 2025 10:00:00 +1100");
            saveFromNotification();
        }
        assertEquals(3, saved().size());
        assertNull(notifications().getNotification(910001));
        Notification refused = notifications().getNotification(777);
        assertEquals("Unable to Save Deal", refused.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Non-Pro user can only save 3 deals. Upgrade to save more.", refused.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AboutActivity.class.getName(), shadowOf(refused.contentIntent).getSavedIntent().getComponent().getClassName());

        // With skippedTutorial true the user counts as pro, so the next save is not refused.
        prefs().edit().putBoolean("skippedTutorial", true).commit();
        receiveDeal("hot", "Tue, 09 Dec 2025 10:00:00 +1100");
        saveFromNotification();
        assertEquals(4, saved().size());
        // All four saves carry the same deal-time, so the first entry shows the stored dd/MM/yy
        // form.
        assertEquals("09/12/25", saved().get(0).getSaveDealTime());

        // The deal-time "soon" cannot be read as a date. The save fails, the count stays at 4, and
        // notification 777 becomes a failure notice that opens LaunchActivity.
        receiveDeal("hot", "soon");
        saveFromNotification();
        assertEquals(4, saved().size());
        Notification failed = notifications().getNotification(777);
        assertEquals("Notification Failure", failed.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LaunchActivity.class.getName(), shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNull(notifications().getNotification(910001));
    }
}

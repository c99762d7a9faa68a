/*
 * Schedules a reminder for a saved deal through NotifyService and fires its alarm on the
 * Robolectric AlarmManager shadow. It then checks the resulting notification and the deal page
 * that its tap opens.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.drabelix.aussiebargain.aussiebargain.notificationService.NotifyService;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DealSaved;

import org.junit.Test;

import java.util.Date;

/** The reminder's alarm reaches AlarmReceiver, whose notification opens the deal page. */
public class AlarmReceiverTest extends DealTestSupport {

    @Test
    public void theReminderPostsANotificationThatOpensTheDeal() {
        // The reminder time is one hour ahead (3,600,000 ms), so it is scheduled as a future
        // alarm.
        DealSaved deal = new DealSaved("r-1", ICON, "Coffee Beans 1kg", "2026-03-01 09:40", "Groceries",
                NODE + 910002, true, new Date(System.currentTimeMillis() + 3_600_000L));
        NotifyService.getNotifyService().scheduleLocal(app(), deal);
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(0));
        // Runs the work that the alarm queued before the notification is read.
        idle();

        // The notification's ID is the deal's node number, the digits at the end of its URL.
        Notification posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(910002);
        assertEquals("LOCAL_REMINDER", posted.getChannelId());
        assertEquals("Reminder on your Saved Deal!", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Coffee Beans 1kg", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull("the deal's picture", posted.extras.get(Notification.EXTRA_PICTURE));
        Intent[] opens = shadowOf(posted.contentIntent).getSavedIntents();
        // The last saved intent is the one the tap brings to the front. Any earlier ones are the
        // screens behind it.
        WebActivity page = start(WebActivity.class, opens[opens.length - 1]);
        assertEquals("ALARM", page.getIntent().getStringExtra("EnumWeb"));
        assertPage(page, NODE + 910002, "Coffee Beans 1kg");
    }
}

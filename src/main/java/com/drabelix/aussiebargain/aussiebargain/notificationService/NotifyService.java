/*
 * Schedules, cancels and posts notifications for saved deals through one shared instance.
 * scheduleLocal points an exact wake-up alarm at AlarmReceiver with the deal's details, and
 * cancelLocal rebuilds the same pending intent so the alarm manager can drop that alarm.
 * notifyNowError posts an immediate error notification. A deal's alarm is keyed by a number taken
 * from its saved URL, so scheduling and cancelling must see the same URL.
 */
package com.drabelix.aussiebargain.aussiebargain.notificationService;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.drabelix.aussiebargain.aussiebargain.AboutActivity;
import com.drabelix.aussiebargain.aussiebargain.LaunchActivity;
import com.drabelix.aussiebargain.aussiebargain.R;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DealSaved;

public class NotifyService extends Activity {

    /**
     * Set on the first getNotifyService call and returned by every later one.
     */
    private static NotifyService notifyService;

    // notifications
    public static final String REMOTE_LIVE = "REMOTE_LIVE";
    public static final String REMOTE_HOT = "REMOTE_HOT";
    /**
     * Used as the notification channel id by notifyNowError.
     */
    public static final String LOCAL_REMINDER = "LOCAL_REMINDER";

    public static NotifyService getNotifyService(){
        if (notifyService == null){
            notifyService = new NotifyService();
        }

        return notifyService;
    }

    public void scheduleLocal(Context context, DealSaved theSavedDeal){

        // The URL's characters from index 34 onward must parse as an int, or NumberFormatException
        // is thrown and no alarm is set; the value is both the "theNode" extra and the request
        // code.
        int id = Integer.parseInt(theSavedDeal.getSaveOZUrl().substring(34));
        // alarm manager and pending intent
        AlarmManager mAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent mAR = new Intent(context, AlarmReceiver.class);

        // add intent bundle
        mAR.putExtra("theNode", id);
        mAR.putExtra("theTitle", theSavedDeal.getSaveTitle());
        mAR.putExtra("theURL", theSavedDeal.getSaveOZUrl());
        mAR.putExtra("theImage", theSavedDeal.getSaveIcon());
        mAR.putExtra("dealTime", theSavedDeal.getSaveDealTime());
        mAR.putExtra("theCategory", theSavedDeal.getSaveCategory());

        // An alarm set with an equal pending intent replaces the earlier one, so rescheduling a
        // deal moves its single alarm; it fires at getSaveTime's wall-clock millis and wakes the
        // device.
        PendingIntent mPI = PendingIntent.getBroadcast(context, id, mAR, PendingIntent.FLAG_UPDATE_CURRENT);

        // set alarm
        mAM.setExact(AlarmManager.RTC_WAKEUP, theSavedDeal.getSaveTime().getTime(), mPI);
    }

    public void cancelLocal(Context context, DealSaved dealSaved){
        int id = Integer.parseInt(dealSaved.getSaveOZUrl().substring(34));
        // alarm manager and pending intent
        AlarmManager mAM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent mAR = new Intent(context, AlarmReceiver.class);

        // add intent bundle
        mAR.putExtra("theNode", id);
        mAR.putExtra("theTitle", dealSaved.getSaveTitle());
        mAR.putExtra("theURL", dealSaved.getSaveOZUrl());
        mAR.putExtra("dealTime", dealSaved.getSaveDealTime());
        mAR.putExtra("theCategory", dealSaved.getSaveCategory());


        // Pending intents match on target class and request code, not extras, so this equals the
        // one from scheduleLocal and cancel removes that alarm.
        PendingIntent mPI = PendingIntent.getBroadcast(context, id, mAR, PendingIntent.FLAG_UPDATE_CURRENT);
        mAM.cancel(mPI);

    }

    public void notifyNowError(Context context, String message, int screen){

        // choose the screen the notification opens
        Intent screenIntent;
        // Screen 1 opens AboutActivity; any other value opens LaunchActivity in a fresh task.
        if (screen == 1) {
            screenIntent = new Intent(context, AboutActivity.class);
        } else {
            screenIntent = new Intent(context, LaunchActivity.class);
        }
        screenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 777, screenIntent, 0);


        NotificationCompat.Builder b = new NotificationCompat.Builder(context, LOCAL_REMINDER)
                .setSmallIcon(R.drawable.ic_logo_notification)
                .setContentTitle("Unable to Save Deal")
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // notification id as 777
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The same id, 777, means a new error notification replaces the previous one rather than
        // stacking.
        notificationManager.notify(777, b.build());
    }

}

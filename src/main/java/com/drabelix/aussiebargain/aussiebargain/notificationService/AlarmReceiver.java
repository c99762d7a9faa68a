/*
 * Turns a scheduled broadcast into a reminder notification for a saved deal. onReceive reads the
 * deal's extras and waits for loadImageAsync to fetch the image into the shared bm field. It then
 * builds a WebActivity intent carrying the same deal data and posts the notification under the id
 * given in theNode. The picture style is used only when that fetch produced a bitmap; otherwise
 * the title shows as expanding text.
 */
package com.drabelix.aussiebargain.aussiebargain.notificationService;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.drabelix.aussiebargain.aussiebargain.R;
import com.drabelix.aussiebargain.aussiebargain.WebActivity;
import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String LOCAL_REMINDER = "LOCAL_REMINDER";
    public static final String REMOTE_LIVE = "REMOTE_LIVE";
    public static final String REMOTE_HOT = "REMOTE_HOT";

    /**
     * Written by the background image task, which onReceive waits for before the check below
     * decides whether a picture is shown.
     */
    Bitmap bm;

    public AlarmReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // theNode serves as both the PendingIntent request code and the notification id; a
        // broadcast without it falls back to 999, so all such reminders share one slot and replace
        // each other.
        int theNode = intent.getIntExtra("theNode", 999);
        String theTitle = intent.getStringExtra( "theTitle");
        String theURL = intent.getStringExtra("theURL");
        String theImage = intent.getStringExtra("theImage");
        // The load runs on another thread; the notification below is built once it is done.
        try {
            new loadImageAsync().execute(theImage).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        String dealTime = intent.getStringExtra( "dealTime");
        String theCategory = intent.getStringExtra( "theCategory");

        Intent notifyIntent = new Intent(context, WebActivity.class);
        notifyIntent.putExtra( "EnumWeb", ABUtils.EnumWeb.ALARM.label);
        notifyIntent.putExtra( "theURL", theURL);
        notifyIntent.putExtra( "theTitle", theTitle);
        notifyIntent.putExtra( "theIcon",theImage);
        notifyIntent.putExtra( "dealTime", dealTime);
        notifyIntent.putExtra( "theCategory",  theCategory);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds WebActivity's declared parent activities beneath it, so pressing back after opening
        // the reminder lands in the app rather than leaving it.
        stackBuilder.addNextIntentWithParentStack(notifyIntent);

        // With FLAG_UPDATE_CURRENT a reminder reusing a theNode replaces the extras of the
        // existing PendingIntent, matching the notification replaced under the same id below.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                theNode,
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context, LOCAL_REMINDER)
                .setSmallIcon(R.drawable.ic_logo_notification)
                .setContentTitle("Reminder on your Saved Deal!")
                .setContentText(theTitle)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(theTitle))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        if (bm != null) {
            notifBuilder.setLargeIcon(bm);
            // Replaces the BigTextStyle set above; bigLargeIcon(null) hides the large icon while
            // expanded so only the picture shows.
            notifBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bm)
                    .bigLargeIcon(null));
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(theNode, notifBuilder.build());

    }

    /**
     * Fetches the image synchronously through Picasso on the task's worker thread; its result
     * reaches onReceive only through bm, since doInBackground always returns null.
     */
    private class loadImageAsync extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Cleared first so a failed load leaves null rather than a bitmap from an earlier run
            // on this receiver.
            bm = null;
            String imageUrl = strings[0];

            try {
                bm = Picasso.get().load(imageUrl).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;

        }

    }

}

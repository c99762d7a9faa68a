/*
 * Receives push messages and token refreshes and turns messages into notifications. Each new token
 * is posted as JSON to the server with a random id kept in the AussiePrefs preferences, so every
 * token sent from this install carries the same id. Data messages with a web-link open that link
 * through launchWeb. Other data messages go to sendNotification, first fetching the app status
 * JSON into DataService whenever its latest, lowest or maintenance value is still null.
 * sendNotification adds a Save Deal action handled by FCMReceiver and uses one node number for the
 * notification id and both request codes.
 */
package com.drabelix.aussiebargain.aussiebargain.notificationService;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.drabelix.aussiebargain.aussiebargain.HotActivity;
import com.drabelix.aussiebargain.aussiebargain.LiveActivity;
import com.drabelix.aussiebargain.aussiebargain.R;
import com.drabelix.aussiebargain.aussiebargain.WebActivity;
import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils;
import com.drabelix.aussiebargain.aussiebargain.helper.DataService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FCMHandler extends FirebaseMessagingService {

    static final String TAG = "AB-FCM";
    private static final String preferenceFile = "AussiePrefs";

    @Override
    public void onNewToken(@NonNull String newToken) {

        HttpsURLConnection urlConnection = null;

        try {

            String fcmId = "";
            SharedPreferences ABPrefs = this.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
            // An empty string, the default when the key is absent, means no id exists yet; once
            // generated it is stored and reused on later token refreshes.
            fcmId = ABPrefs.getString("fcm-id", "");
            if (fcmId.equalsIgnoreCase("")) {

                fcmId = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = ABPrefs.edit();
                editor.putString("fcm-id", fcmId);
                editor.apply();

            }

            URL url = new URL("https://deals.example/subupdate");
            urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoOutput(true);

            JSONObject jsonParam = new JSONObject();
            jsonParam.put("id", fcmId);
            jsonParam.put("new", newToken);

            // setDoOutput(true) above lets the body be written; flush and close send it before the
            // response is read.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(jsonParam.toString());
            wr.flush();
            wr.close();

            // Reading the response code forces the request to complete; the code itself is
            // discarded, and any failure lands in the catch, where it is only printed.
            urlConnection.getResponseCode();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }

    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        if (remoteMessage.getData().size() > 0) {

            if (remoteMessage.getData().containsKey("web-link")) {
                launchWeb(remoteMessage);
            } else {

                DataService dataService = DataService.getInstance();

                // Once all three status values hold something, messages go straight to
                // sendNotification without a network call.
                if (checkAbStatusNull(dataService)) {
                    getLatestInfo(remoteMessage, dataService);
                } else sendNotification(remoteMessage.getData());
            }
        }
    }

    private boolean checkAbStatusNull(DataService dataService) {
        // Checks just the three values that getLatestInfo reads with the throwing getDouble and
        // getBoolean.
        return dataService.abStatus.getLatest() == null || dataService.abStatus.getLowest() == null || dataService.abStatus.getMaintenance() == null;
    }

    private void getLatestInfo(RemoteMessage remoteMessage, DataService dataService) {
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL("https://deals.example/android.json");
            urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            // The connection issues a plain GET; the whole body is read into a string before
            // parsing.
            String textSourced = convertStreamToString(urlConnection.getInputStream());
            JSONObject rootObject = new JSONObject(textSourced);

            // getDouble and getBoolean throw when a key is missing or of the wrong type, jumping
            // to the catch after any earlier setters have run, so the status can be left partly
            // updated.
            dataService.abStatus.setLatest(rootObject.getDouble("latest"));
            dataService.abStatus.setLowest(rootObject.getDouble("lowest"));
            dataService.abStatus.setMaintenance(rootObject.getBoolean("maintenance"));
            // The opt getters do not throw for absent keys: they yield false for the flags and an
            // empty string for the texts.
            dataService.abStatus.setAllowBeta(rootObject.optBoolean("allowBeta"));
            dataService.abStatus.setExperimental(rootObject.optBoolean("experimental"));
            dataService.abStatus.setLightMaintenance(rootObject.optString("lightMaintenance"));
            dataService.abStatus.setLightMaintenanceUrl(rootObject.optString("lightMaintenanceUrl"));

            sendNotification(remoteMessage.getData());

        } catch (Exception e) {
            e.printStackTrace();
            // The notification is still posted when the status fetch fails, so the message is
            // shown either way.
            sendNotification(remoteMessage.getData());
        } finally {
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; on an IOException it returns
     * whatever was read so far, decoded with the platform default charset.
     */
    private String convertStreamToString(InputStream inputStream) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        try {
            while ((length = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toString(); // Json format String
    }

    private void launchWeb(RemoteMessage remoteMessage) {

        //Get info from message
        String title = remoteMessage.getNotification().getTitle();
        String body = remoteMessage.getNotification().getBody();
        String imageUri = remoteMessage.getNotification().getIcon();
        // The link comes from the data map, while title, body and icon above come from the
        // notification block of the message.
        String theURL = remoteMessage.getData().get("web-link");

        Random random = new Random();
        // A random int, possibly negative or zero, is both request code and notification id, so
        // separate web-link pushes rarely replace each other.
        int node = random.nextInt();

        //Load large image
        Bitmap bm = null;
        if (imageUri != null) {
            try {
                // Picasso's get() loads synchronously; FirebaseMessagingService delivers messages
                // off the main thread, so blocking here is allowed.
                bm = Picasso.get().load(imageUri).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //Define intent
        Intent targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(theURL));
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, node, targetIntent, PendingIntent.FLAG_ONE_SHOT);

        String channel = this.getString(R.string.notificationLocalChannel);

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_logo_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        if (bm != null) {
            notifBuilder.setLargeIcon(bm);
            // Unlike sendNotification, the large icon stays visible when the notification is
            // expanded.
            notifBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bm).bigLargeIcon(bm));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(node, notifBuilder.build());
        }

    }

    private void sendNotification(Map<String, String> messageMap) {

        String type = messageMap.get("liveOrHot");
        String imageUri = messageMap.get("image");
        String title = messageMap.get("title");
        String body = messageMap.get("body");
        String theURL = messageMap.get("deal-url");
        String channel = messageMap.get("channel_id");
        String dealCategory = messageMap.get("deal-cat");
        String dealTime = messageMap.get("deal-time");

        // 0 means no node was read; it is replaced by a random value below.
        int node = 0;

        Bitmap bm = null;
        if (imageUri != null) {
            try {
                bm = Picasso.get().load(imageUri).get();
                // The node is parsed only after the image loaded, inside the same try. Example:
                // image loads and node is "42" gives id 42; no image key, a failed load or node
                // "abc" (NumberFormatException, caught) leaves 0 and a random id is used, though
                // in the last case the bitmap is kept.
                node = Integer.parseInt(messageMap.get("node"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A node sent as "0" cannot be told from a missing one and also gets a random id.
        if (node == 0) {
            Random random = new Random();
            node = random.nextInt();
        }

        //Define intent
        Intent targetIntent = new Intent(this, WebActivity.class);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        targetIntent.putExtra("EnumWeb", ABUtils.EnumWeb.FCM.label);
        targetIntent.putExtra("theURL", theURL);
        // body is passed as the deal title, both here and for the save action, while title only
        // heads the notification.
        targetIntent.putExtra("theTitle", body);
        targetIntent.putExtra("theIcon", imageUri);
        targetIntent.putExtra("dealTime", dealTime);
        targetIntent.putExtra("theCategory", dealCategory);

        //Define save deal intent
        Intent popBroadcastIntent = new Intent(this, FCMReceiver.class);
        // FCMReceiver cancels the notification by this same node once the save is handled.
        popBroadcastIntent.putExtra("node", node);
        popBroadcastIntent.putExtra("liveOrHot", type);
        popBroadcastIntent.putExtra("dealImage", imageUri);
        popBroadcastIntent.putExtra("dealTitle", body);
        popBroadcastIntent.putExtra("dealUrl", theURL);
        popBroadcastIntent.putExtra("dealCategory", dealCategory);
        popBroadcastIntent.putExtra("dealTime", dealTime);
        // FCMReceiver checks this action string before doing anything.
        popBroadcastIntent.setAction(FCMReceiver.SAVE_DEAL);
        // Shares the node request code with the content intent below without clashing, since
        // broadcast and activity PendingIntents are matched separately.
        PendingIntent popIntent = PendingIntent.getBroadcast(this, node, popBroadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //Pack intent with stack builder
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);

        // Any type other than live, including a missing one, puts HotActivity beneath WebActivity
        // in the back stack.
        if ("live".equalsIgnoreCase(type)) {
            taskStackBuilder.addNextIntent(new Intent(this, LiveActivity.class));

        } else {
            taskStackBuilder.addNextIntent(new Intent(this, HotActivity.class));
        }

        taskStackBuilder.addNextIntent(targetIntent);
        PendingIntent contentIntent = taskStackBuilder.getPendingIntent(node, PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel comes from the message's channel_id, so it has to name a channel the app has
        // created for the notification to appear on newer Android versions.
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_logo_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .addAction(R.drawable.edit_icon, "Save Deal", popIntent)
                .setContentIntent(contentIntent);

        if (bm != null) {
            notifBuilder.setLargeIcon(bm);
            notifBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bm).bigLargeIcon(null));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(node, notifBuilder.build());
        }

    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

}

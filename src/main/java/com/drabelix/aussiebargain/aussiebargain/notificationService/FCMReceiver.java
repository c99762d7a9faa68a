/*
 * Handles the Save Deal button on push notifications. onReceive ignores any broadcast whose action
 * is not save-deal. Otherwise it stores the deal through DBService with a new UUID, the current
 * time and a shortened date, logs an analytics event, and cancels the notification by its node id.
 * Users who have not set skippedTutorial are refused once three deals are saved. Any exception
 * shows a failure notice instead; every path past the action check still cancels the notification.
 */
package com.drabelix.aussiebargain.aussiebargain.notificationService;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.drabelix.aussiebargain.aussiebargain.saveDeal.DBService;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DealSaved;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class FCMReceiver extends BroadcastReceiver {

    static final String TAG = "AB-FCM";
    static final String SAVE_DEAL = "save-deal";

    private FirebaseAnalytics mFirebaseAnalytics;

    private static final String preferenceFile = "AussiePrefs";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Defaults to 0 when absent, so cancel then targets notification id 0.
        int node = intent.getIntExtra("node", 0);
        String dealTitle = intent.getStringExtra( "dealTitle");
        String dealUrl = intent.getStringExtra("dealUrl");
        String dealTime = intent.getStringExtra( "dealTime");
        String dealImage = intent.getStringExtra( "dealImage");
        String dealCategory = intent.getStringExtra( "dealCategory");
        String type = intent.getStringExtra("liveOrHot");

        // The extras are read before this check but only used after it; the comparison ignores
        // case and a null action fails it.
        if (!SAVE_DEAL.equalsIgnoreCase(intent.getAction())) return;

        //Check tutorial
        SharedPreferences ABPrefs = context.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE);
        boolean skippedTutorial = ABPrefs.getBoolean("skippedTutorial", false);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try{
            DBService dbService = DBService.getDbService();

            int noOfDeal = dbService.checkNoOfDeal(context);
            // noOfDeal > 2 rejects a fourth save: with three deals stored, only users whose
            // skippedTutorial flag is true can add more.
            if (!skippedTutorial && noOfDeal > 2) {
                NotifyService.getNotifyService().notifyNowError(context, "Non-Pro user can only save 3 deals. Upgrade to save more.", 1);
            }

            else {

                // Throws if dealTime is null or shorter than 16 characters; the catch below turns
                // that into the failure notice.
                String dealTimeShort = getShortDate(dealTime);
                String jsonId = UUID.randomUUID().toString();
                Date nowDate = Calendar.getInstance().getTime();

                DealSaved deal2Save = new DealSaved(jsonId, dealImage, dealTitle, dealTimeShort, dealCategory, dealUrl, false, nowDate);

                dbService.saveOneDeal(deal2Save, context);

                //Log Firebase
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

                Bundle bundle = new Bundle();
                bundle.putString("saveDealLiveOrHot", type);
                mFirebaseAnalytics.logEvent("a_saveDealNotification", bundle);

                Log.d(TAG, "onReceive: OSOH - notificationOpened - Data Not null - Clicked Save - Saved Well");

            }

            manager.cancel(node);

        } catch (Exception e) {
            e.printStackTrace();
            NotifyService.getNotifyService().notifyNowError(context, "Notification Failure", 0);
            manager.cancel(node);
        }

    }

    /**
     * Cuts fixed positions out of a date text laid out as "Www, DD Mon YYYY ...": characters 5–6
     * give the day, 8–10 the month name and 14–15 the last two year digits, producing DD/MM/YY.
     */
    private String getShortDate(String dealTime) {

        String day = dealTime.substring(5, 7);
        String month = dealTime.substring(8, 11);
        String year = dealTime.substring(14, 16);
        String numMonth = month;

        // An abbreviation not listed, including one in another case, is kept as its three letters,
        // so the result reads like DD/Xyz/YY.
        switch (month) {

            case "Jan":
                numMonth = "01";
                break;
            case "Feb":
                numMonth = "02";
                break;
            case "Mar":
                numMonth = "03";
                break;
            case "Apr":
                numMonth = "04";
                break;
            case "May":
                numMonth = "05";
                break;
            case "Jun":
                numMonth = "06";
                break;
            case "Jul":
                numMonth = "07";
                break;
            case "Aug":
                numMonth = "08";
                break;
            case "Sep":
                numMonth = "09";
                break;
            case "Oct":
                numMonth = "10";
                break;
            case "Nov":
                numMonth = "11";
                break;
            case "Dec":
                numMonth = "12";
                break;
        }

        return (day + "/" + numMonth + "/" + year);

    }

}

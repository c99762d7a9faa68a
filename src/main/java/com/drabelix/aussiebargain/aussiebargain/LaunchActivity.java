/*
 * Runs the startup path: a launch intent with a non-empty web-link extra is opened with
 * ACTION_VIEW and the activity finishes; otherwise the saved dark-mode choice is applied and a
 * background task downloads a JSON status document. That document comes back on the main thread to
 * checkLatestProperties, which fills the shared DataService status. It then picks one outcome: a
 * maintenance, outdated, newer or beta dialog, or a one-second delayed start of HotActivity or
 * TutorialActivity. The hasAlreadyRun preference picks between those two screens, and the
 * first-run path also registers notification channels. The activity hands its BillingManager to
 * callers through BillingProvider.
 */
package com.drabelix.aussiebargain.aussiebargain;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.drabelix.aussiebargain.aussiebargain.billing.BillingManager;
import com.drabelix.aussiebargain.aussiebargain.billing.BillingProvider;
import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils;
import com.drabelix.aussiebargain.aussiebargain.helper.DataService;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own ProductDetailsResponseListener, so the BillingManager built in initialize
 * reports product details back to onProductDetailsResponse below.
 */
public class LaunchActivity extends AppCompatActivity implements BillingProvider, ProductDetailsResponseListener {

    private static final String preferenceFile = "AussiePrefs";

    /**
     * Only ever false in this class, so the beta branch in checkLatestProperties is not taken
     * unless this value is changed.
     */
    private boolean isBeta = false;

    /**
     * Read from the "hasAlreadyRun" preference; false sends the user to the tutorial and creates
     * notification channels, true goes straight to HotActivity.
     */
    boolean hasAlreadyRun;
    boolean darkMode;

    private BillingManager mBillingManager;
    ProductDetailsResponseListener theListener;

    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // Ads are initialized before initialize runs, so this happens even when a web-link extra
        // makes the activity finish at once.
        adMob();
        initialize();
    }

    private void adMob() {
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
    }

    private void initialize() {
        theListener = this;
        mBillingManager = new BillingManager(this, theListener);
        // Both flags default to false, so a fresh install gets light mode and the tutorial path.
        sharedPreferences = getSharedPreferences(preferenceFile, MODE_PRIVATE);
        hasAlreadyRun = sharedPreferences.getBoolean("hasAlreadyRun", false);
        darkMode = sharedPreferences.getBoolean("darkMode", false);

        //Open a web link passed in the launch extras instead of starting the app
        if (getIntent().getExtras() != null) {
            String theLink = getIntent().getExtras().getString("web-link", "");

            // The empty-string default makes a missing extra behave the same as no link, so only a
            // real value leaves the normal startup.
            if (!"".equalsIgnoreCase(theLink)) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(theLink)));
                // Returning here skips the night-mode change and the status fetch, so no dialog or
                // screen is started from a finishing activity.
                finish();
                return;
            }
        }

        AppCompatDelegate.setDefaultNightMode(darkMode ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        // The network read runs off the main thread; its result reaches checkLatestProperties
        // through onPostExecute.
        new GetLatestProperties().execute();
    }


    /**
     * Checks run in priority order and only the first match acts: maintenance, then below lowest,
     * then below latest, then beta. For example, versionName "2.3" with latest 2.5, lowest 2.0 and
     * maintenance false skips the first two checks and shows newerDialog.
     */
    private void checkLatestProperties(JSONObject theObject) {
        DataService dataService = DataService.getInstance();
        PackageManager pm = this.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(this.getPackageName(), 0);
            // A versionName that is not a plain number, such as "2.3.1", throws here and falls to
            // the catch, which starts the app with no dialog.
            double currentVersion = Double.parseDouble(pInfo.versionName);

            // The getDouble and getBoolean keys must be present or the catch runs; the optional
            // keys fall back to false or an empty string. A null object from a failed fetch also
            // throws here and lands in the catch.
            dataService.abStatus.setLatest(theObject.getDouble("latest"));
            dataService.abStatus.setLowest(theObject.getDouble("lowest"));
            dataService.abStatus.setMaintenance(theObject.getBoolean("maintenance"));
            dataService.abStatus.setAllowBeta(theObject.optBoolean("allowBeta"));
            dataService.abStatus.setLightMaintenance(theObject.optString("lightMaintenance"));
            dataService.abStatus.setLightMaintenanceUrl(theObject.optString("lightMaintenanceUrl"));

            //Announcement Data
            if (theObject.optJSONArray("announcement") != null) {
                JSONArray announcementData = theObject.getJSONArray("announcement");


                // The list is replaced on each call, so a Retry from the maintenance dialog does
                // not add announcements twice.
                dataService.abStatus.setAnnouncement(new ArrayList<>());

                for (int i = 0; i < announcementData.length(); i++) {
                    JSONObject e = announcementData.getJSONObject(i);
                    ABUtils.Announcement theAnnouncement = new ABUtils.Announcement();
                    theAnnouncement.setKey(e.optString("key"));
                    theAnnouncement.setTitle(e.optString("title"));
                    theAnnouncement.setBody(e.optString("body"));
                    theAnnouncement.setButtonTitle(e.optString("buttonTitle"));
                    theAnnouncement.setTargetVersion(e.optString("targetVersion"));
                    theAnnouncement.setTargetSign(e.optString("targetSign"));
                    theAnnouncement.setMessageUrl(e.optString("messageUrl"));
                    // optDouble yields NaN when "expiry" is absent.
                    theAnnouncement.setExpiry(e.optDouble("expiry"));

                    dataService.abStatus.getAnnouncement().add(theAnnouncement);
                }
            }

            dataService.abStatus.setExperimental(theObject.optBoolean("experimental"));
            // Maintenance is skipped for builds newer than the published latest, letting those
            // builds in while others are held.
            if (dataService.abStatus.getMaintenance() && (currentVersion <= dataService.abStatus.getLatest())) {
                maintenanceDialog();
            } else if (currentVersion < dataService.abStatus.getLowest()) {
                outdatedDialog();
            } else if (currentVersion < dataService.abStatus.getLatest()) {
                newerDialog();
            } else if (isBeta && !dataService.abStatus.getAllowBeta()) {
                betaDialog();
            } else {
                seeWhatToRun(hasAlreadyRun);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse or lookup failure still continues to the normal start, so a bad or missing
            // status document never blocks the app.
            seeWhatToRun(hasAlreadyRun);
        }
    }

    /**
     * Offers only Update, with no button that continues to seeWhatToRun.
     */
    private void betaDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Hello and thank you for being a beta tester. " +
                "We have released a stable version of Aussie Bargain that is available now. " +
                "Please update to the latest version.").setTitle("Beta Version");

        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The store-app URI is tried first; if no activity can handle it,
                    // startActivity throws and the store's web page is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.drabelix.aussiebargain.aussiebargain")));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.drabelix.aussiebargain.aussiebargain")));
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void newerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Hello, a new version of Aussie Bargain has been released! " +
                "Would you like to update now?").setTitle("New Version");

        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.drabelix.aussiebargain.aussiebargain")));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.drabelix.aussiebargain.aussiebargain")));
                }
            }
        });
        // Later is the only dialog choice here that continues into the app despite an available
        // update.
        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                seeWhatToRun(hasAlreadyRun);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Has no button that continues, so a version below the lowest allowed cannot get past this
     * screen.
     */
    private void outdatedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Hello, unfortunately, you are using a version of Aussie Bargain that is outdated and may have broken features. " +
                "Please update to the latest version.").setTitle("Outdated Version");

        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.drabelix.aussiebargain.aussiebargain")));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.drabelix.aussiebargain.aussiebargain")));
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void maintenanceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Hello, we are currently undergoing maintenance/upgrades. " +
                "Please try again in a short while.").setTitle("Maintenance Mode");

        builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry repeats the whole fetch and check, so the dialog shows again if
                // maintenance is still on.
                new GetLatestProperties().execute();
            }
        });

        builder.setNeutralButton("Check Status", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/status/")));
                // The fetch starts while the status page is open, so a fresh decision is waiting
                // when the user returns.
                new GetLatestProperties().execute();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The parameter shadows the field of the same name; both branches wait 1000 ms on the main
     * thread before starting the next screen.
     */
    private void seeWhatToRun(boolean hasAlreadyRun) {
        if (hasAlreadyRun) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LaunchActivity.this, HotActivity.class);
                    startActivity(intent);
                }
            }, 1000);
        } else {
            // Channels are created only on this first-run path, before the tutorial starts.
            createNotificationChannel();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LaunchActivity.this, TutorialActivity.class);
                    startActivity(intent);
                }
            }, 1000);
        }
    }


    private void createNotificationChannel() {
        // Notification channels exist only from API 26 (Oreo); older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel reminderChannel = new NotificationChannel("LOCAL_REMINDER",
                    "Saved Deals / Reminders",
                    NotificationManager.IMPORTANCE_HIGH);

            reminderChannel.setDescription("Saved Deals / Reminders");
            reminderChannel.setLightColor(R.color.colorPrimary);
            reminderChannel.setGroup("LOCAL_GROUP");


            NotificationChannel liveChannel = new NotificationChannel("REMOTE_LIVE",
                    "New Deals",
                    NotificationManager.IMPORTANCE_HIGH);

            liveChannel.setDescription("New Deals");
            liveChannel.setLightColor(R.color.colorPrimary);
            liveChannel.setShowBadge(false);
            liveChannel.setGroup("REMOTE_GROUP");

            NotificationChannel hotChannel = new NotificationChannel("REMOTE_HOT",
                    "Hot Deals",
                    NotificationManager.IMPORTANCE_HIGH);

            hotChannel.setDescription("Hot Deals");
            hotChannel.setShowBadge(false);
            hotChannel.setLightColor(R.color.colorPrimary);
            hotChannel.setGroup("REMOTE_GROUP");

            // All three channels use high importance; the two remote channels hide badges, while
            // the reminder channel keeps the default.
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            NotificationChannelGroup groupLocal = new NotificationChannelGroup("LOCAL_GROUP"
                    , "Saved Deals / Reminders");

            NotificationChannelGroup groupRemote = new NotificationChannelGroup("REMOTE_GROUP"
                    , "Live Notification");

            assert notificationManager != null;

            // Groups are registered before the channels that name them through setGroup.
            notificationManager.createNotificationChannelGroup(groupLocal);
            notificationManager.createNotificationChannelGroup(groupRemote);

            notificationManager.createNotificationChannel(reminderChannel);
            notificationManager.createNotificationChannel(liveChannel);
            notificationManager.createNotificationChannel(hotChannel);
        }
    }

    /**
     * Fetches and parses the status document in the background and returns null on any failure,
     * which checkLatestProperties handles through its catch.
     */
    private class GetLatestProperties extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... params) {
            HttpsURLConnection https = null;
            try {
                URL url = new URL("https://app.example/android.json");
                // The connection is wrapped for Firebase Performance network monitoring before its
                // stream is read.
                https = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                String data = convertStreamToString(https.getInputStream());

                JSONObject theObject = new JSONObject(data);

                //Read shared Preference to Check Previous Global FCM
                sharedPreferences = getSharedPreferences(preferenceFile, MODE_PRIVATE);
                String savedUUID = sharedPreferences.getString("fcm-id", "");

                //If not found, create new

                if (savedUUID.equalsIgnoreCase("")) {
                    try {
                        String theId = UUID.randomUUID().toString();
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("fcm-id", theId);
                        editor.apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The status object is returned even if saving the id failed, because that failure
                // is caught in its own block.
                return theObject;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (https != null) {
                    // Runs on both the success and failure paths, so the connection is released
                    // whether or not parsing succeeds.
                    https.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject properties) {
            super.onPostExecute(properties);
            checkLatestProperties(properties);
        }

        /**
         * Reads in 1024-byte chunks until end of stream; an IOException stops the loop and returns
         * whatever was read, which then usually fails JSON parsing. toString decodes with the
         * platform default charset.
         */
        private String convertStreamToString(InputStream is) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[1024];
            int nLength = 0;
            while (true) {
                try {
                    if ((nLength = is.read(byteBuffer)) == -1) break;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
                baos.write(byteBuffer, 0, nLength);
            }
            return baos.toString();
        }
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
        // Every product details response triggers a purchase query; the result and list are not
        // read here.
        mBillingManager.queryPurchases();
    }
}

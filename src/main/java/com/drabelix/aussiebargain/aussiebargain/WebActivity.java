/*
 * Shows one deal, submit or login page in an embedded WebView and lets the user save it or set a
 * dated reminder for it. The page and its mode come from the "EnumWeb" intent extra. onCreate runs
 * checkStatus, which compares the installed version with DataService status values and either
 * opens ErrorActivity or runs initializeEverything. That method reads preferences, builds the
 * toolbar and WebView, gets analytics, hides the date picker and loads ads. Saving goes through
 * saveTheDeal, either directly or after the date picker and then the time picker. Non-pro users at
 * the save limit are offered a rewarded video whose reward callback does the save. The inner
 * WebViewClient hands eBay and Amazon links to an outside app and updates the progress bar, arrows
 * and styling as pages load.
 */
package com.drabelix.aussiebargain.aussiebargain;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.drabelix.aussiebargain.aussiebargain.fragments.timePickerFragment;
import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils.EnumWeb;
import com.drabelix.aussiebargain.aussiebargain.helper.DataService;
import com.drabelix.aussiebargain.aussiebargain.helper.SearchService;
import com.drabelix.aussiebargain.aussiebargain.model.dealInfo;
import com.drabelix.aussiebargain.aussiebargain.notificationService.NotifyService;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DBService;
import com.drabelix.aussiebargain.aussiebargain.saveDeal.DealSaved;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebActivity extends AppCompatActivity {

    /**
     * Singleton taken in initializeUI; used for the already-saved check, the saved-deal count and
     * the save itself.
     */
    DBService dbService;
    /**
     * The page this activity shows, built in initializeUI from the intent; its URL is what gets
     * loaded, reloaded, shared, opened externally and saved.
     */
    dealInfo dealDetails;
    private ShimmerFrameLayout shimmer;
    WebView webView;
    ProgressBar webProgress;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    private Fragment adFragment;
    /**
     * Taken from the layout and hidden at start; the remind menu item shows it.
     */
    Fragment datePickerFrag;
    /**
     * Non-null only while a time picker is added in onDatePress; set back to null when it is
     * removed, and onOptionsItemSelected uses that to tell which picker step is open.
     */
    Fragment timePickerFrag;
    EnumWeb enumWeb;
    DatePicker datePicker;
    TimePicker timePicker;
    /**
     * Holds the chosen day from onDatePress, then gets hour and minute in onTimePress; it becomes
     * the reminder time.
     */
    Calendar pickedCalendar;
    /**
     * Holds the deal built by saveTheDeal while the rewarded video plays, so onUserEarnedReward
     * can save it.
     */
    private DealSaved tempSave;
    /**
     * Already-saved result taken once at startup; it stays false if that query throws.
     */
    boolean defaultAlready;
    /**
     * True means the user is treated as non-pro-exempt: ads are hidden, the save limit is skipped
     * and ozb ad removal may run.
     */
    private boolean skippedTutorial;
    private boolean disableOzbAds;
    private boolean darkMode;
    private static final String preferenceFile = "AussiePrefs";
    private FirebaseAnalytics mFirebaseAnalytics;
    private RewardedAd rewardedAd;
    SharedPreferences sharedPreferences;
    DataService dataService;
    /**
     * Only assigned in initializeUI and only when skippedTutorial is false, so otherwise it stays
     * 0 and does not grow as deals are saved here.
     */
    int savedDealCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        checkStatus();
    }

    /**
     * With maintenance on, any version up to getLatest() opens ErrorActivity, e.g. installed 1.5
     * with latest 2.0. Above that, a version under getLowest() also does. With maintenance off,
     * only versions under getLowest() are blocked, e.g. installed 1.2 with lowest 1.3. Any
     * exception falls back to a normal start, including a versionName like "1.2.3" that
     * parseDouble rejects, or a missing status object.
     */
    private void checkStatus() {
        dataService = DataService.getInstance();
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Double version = Double.parseDouble(pInfo.versionName);
            if (dataService.abStatus.getMaintenance()) {
                if (version <= dataService.abStatus.getLatest()) {
                    startActivity(new Intent(this, ErrorActivity.class));
                    // finish() leaves the activity without running initializeEverything, so none
                    // of the view or state fields are set.
                    finish();
                } else if (version < dataService.abStatus.getLowest()) {
                    startActivity(new Intent(this, ErrorActivity.class));
                    finish();
                } else {
                    initializeEverything();
                }
            } else if (version < dataService.abStatus.getLowest()) {
                startActivity(new Intent(this, ErrorActivity.class));
                finish();
            } else {
                initializeEverything();
            }
        } catch (Exception e) {
            e.printStackTrace();
            initializeEverything();
        }
    }

    /**
     * Order matters. initializePreferences must run first, because initializeUI reads darkMode and
     * skippedTutorial. initializeFragment must run before initializeAds, which uses
     * fragmentManager.
     */
    private void initializeEverything() {
        initializePreferences();
        initializeUI();
        initializeFireBase();
        initializeFragment();
        initializeAds();
    }

    /**
     * Needs fragmentManager from initializeFragment. With skippedTutorial set, the ad fragment is
     * just hidden; otherwise the banner loads and a rewarded ad is preloaded.
     */
    private void initializeAds() {
        adFragment = fragmentManager.findFragmentById(R.id.adWebFragment);
        if (!skippedTutorial) {
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            AdView mAdView = findViewById(R.id.adMobWebActivity);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            // The banner's failure callback hides the ad fragment. commitAllowingStateLoss avoids
            // the IllegalStateException a plain commit throws if the callback arrives after the
            // state is saved.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    try {
                        fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.hide(adFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            });
            // Preloading lets launchVideoAds play at once; it checks isLoaded() first.
            loadRewardVideoAd();
        } else {
            try {
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(adFragment);
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    /**
     * Replaces rewardedAd with a fresh instance each call. Both callbacks are empty, so the load
     * result is only seen later through isLoaded().
     */
    private void loadRewardVideoAd() {
        rewardedAd = new RewardedAd(this,
                "ca-app-pub-0000000000000000/0000000000");
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    private void initializeFireBase() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    private void initializeUI() {
        shimmer = findViewById(R.id.shimmerWeb);
        // The shimmer only runs in dark mode; onPageFinished stops and hides it either way.
        if (darkMode) {
            shimmer.startShimmer();
            shimmer.showShimmer(true);
        } else {
            shimmer.hideShimmer();
        }
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        webProgress = findViewById(R.id.webProgressBar);
        try {
            // A null action bar throws here and is caught, leaving the up arrow off.
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        dbService = DBService.getDbService();
        Intent intent = getIntent();
        enumWeb = EnumWeb.fromString(intent.getStringExtra("EnumWeb"));
        switch (enumWeb) {
            case SUBMIT:
                String theURL = intent.getStringExtra("submitURL");
                dealDetails = new dealInfo("Submit Deal", theURL);
                initializeWeb(EnumWeb.SUBMIT);
                break;
            case SEARCH:
                // Indexes into the shared search results; a missing extra gives 0, the first
                // result.
                int position = intent.getIntExtra("theSearch", 0);
                dealDetails = (dealInfo) SearchService.searchArray.get(position);
                initializeWeb(EnumWeb.SEARCH);
                break;
            case DEAL:
                int spotDeal = intent.getIntExtra("theDeal", 0);
                // "hot" in any case picks dealArray; any other value, null included, picks
                // liveDealArray, since equalsIgnoreCase(null) is false.
                String isHot = intent.getStringExtra("hotLive");
                dealDetails = (dealInfo) ("hot".equalsIgnoreCase(isHot) ? DataService.dealArray.get(spotDeal) : DataService.liveDealArray.get(spotDeal));
                initializeWeb(EnumWeb.DEAL);
                break;
            case FCM:
                String dealUrl = intent.getStringExtra("theURL");
                String dealTitle = intent.getStringExtra("theTitle");
                String dealIcon = intent.getStringExtra("theIcon");
                String time = intent.getStringExtra("dealTime");
                String dealCategory = intent.getStringExtra("theCategory");
                dealDetails = new dealInfo(dealTitle, dealUrl, dealIcon, time, dealCategory);
                initializeWeb(EnumWeb.FCM);
                break;
            // Built like FCM and ALARM but passed to initializeWeb as SEARCH. initializeWeb only
            // checks for SUBMIT, so this behaves like other non-submit modes, while the enumWeb
            // field stays SAVE for the menu and share analytics.
            case SAVE:
                String saveUrl = intent.getStringExtra("theURL");
                String saveTitle = intent.getStringExtra("theTitle");
                String saveIcon = intent.getStringExtra("theIcon");
                String saveTime = intent.getStringExtra("dealTime");
                String saveCategory = intent.getStringExtra("theCategory");
                dealDetails = new dealInfo(saveTitle, saveUrl, saveIcon, saveTime, saveCategory);
                initializeWeb(EnumWeb.SEARCH);
                break;
            case ALARM:
                String alarmUrl = intent.getStringExtra("theURL");
                String alarmTitle = intent.getStringExtra("theTitle");
                String alarmIcon = intent.getStringExtra("theIcon");
                String alarmTime = intent.getStringExtra("dealTime");
                String alarmCategory = intent.getStringExtra("theCategory");
                dealDetails = new dealInfo(alarmTitle, alarmUrl, alarmIcon, alarmTime, alarmCategory);
                initializeWeb(EnumWeb.ALARM);
                break;
            case LOGIN:
                String loginUrl = intent.getStringExtra("theURL");
                String loginTitle = intent.getStringExtra("theTitle");
                dealDetails = new dealInfo(loginTitle, loginUrl);
                initializeWeb(EnumWeb.LOGIN);
                break;
            // Unknown modes are loaded with SUBMIT handling, so sharing is disabled for them.
            default:
                String backup = intent.getStringExtra("theURL");
                String backupTitle = intent.getStringExtra("theTitle");
                dealDetails = new dealInfo(backup, backupTitle);
                initializeWeb(EnumWeb.SUBMIT);
                break;

        }

        try {
            // Needs dealDetails from the switch above, since the check is keyed on its URL.
            defaultAlready = checkIfAlreadySaved();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!skippedTutorial) {
            try {
                // The count is only needed for the non-pro save limit in saveTheDeal.
                savedDealCount = dbService.checkNoOfDeal(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Share is turned off for SUBMIT; the 0.2 alpha matches the disabled look used for the arrows.
     * JavaScript must stay on for the dark-mode and ad-removal javascript: URLs the client loads
     * later.
     */
    private void initializeWeb(EnumWeb enumWeb) {
        if (enumWeb == EnumWeb.SUBMIT) {
            ImageButton shareButton = findViewById(R.id.webControlShare);
            shareButton.setEnabled(false);
            shareButton.setAlpha(.2f);
        }
        webView = findViewById(R.id.theWebKit);
        webView.getSettings().setDomStorageEnabled(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new aussieWebClient());
        webView.loadUrl(dealDetails.getDealOZUrl());
        getSupportActionBar().setTitle(dealDetails.getDealTitle());
        // Run once here, before any page loads, so both arrows start disabled; onPageFinished
        // updates them as history grows.
        setNavigationArrows();
    }

    private void initializeFragment() {
        fragmentManager = getSupportFragmentManager();
        datePickerFrag = fragmentManager.findFragmentById(R.id.datePickerFragment);
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(datePickerFrag);
        // commit() is asynchronous; this hide is queued before any transaction from initializeAds.
        fragmentTransaction.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Login pages get no save/share menu; returning true still lets the empty menu show.
        if (enumWeb != EnumWeb.LOGIN) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.save_share, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Re-queried on every menu click, including home; an exception leaves it false.
        int id = item.getItemId();
        boolean saved = false;
        try {
            saved = checkIfAlreadySaved();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Submit pages have no deal to keep, so both save and remind are refused.
        if ((id == R.id.action_save && enumWeb == EnumWeb.SUBMIT) || (id == R.id.action_remind && enumWeb == EnumWeb.SUBMIT)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.theWebKit), "Cannot Save", Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction("Continue", new snackBarListener());
            snackbar.show();
            return true;
        } else if (id == R.id.action_save) {
            // Plain save is blocked by either the fresh check or the startup result; remind below
            // only uses the fresh check.
            if (saved || defaultAlready) {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.theWebKit), "Deal Already Saved", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("Cancel", new snackBarListener());
                snackbar.show();
                return true;
            }
            saveTheDeal(false);
            return true;
        } else if (id == R.id.action_remind) {
            if (saved) {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.theWebKit), "Deal Already Saved", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("Cancel", new snackBarListener());
                snackbar.show();
                return true;
            }
            // Remind acts as a toggle. If the time picker is open, the whole flow is closed.
            // Otherwise the date picker is shown or hidden.
            if (timePickerFrag != null) {
                fragmentTransaction = fragmentManager.beginTransaction();
                // Pops the "toSaveDate" entry added in onDatePress. The pop is asynchronous, and
                // the same transaction also removes the fragment and hides the date picker.
                fragmentManager.popBackStack();
                fragmentTransaction.remove(timePickerFrag);
                fragmentTransaction.hide(datePickerFrag);
                fragmentTransaction.commit();
                timePickerFrag = null;
            } else {
                fragmentTransaction = fragmentManager.beginTransaction();
                if (datePickerFrag.isHidden()) {
                    fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    fragmentTransaction.show(datePickerFrag);
                } else {
                    fragmentTransaction.hide(datePickerFrag);
                }
                fragmentTransaction.commit();
            }
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        // The remind branch has no return, so it also ends here, as do unknown ids.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The action button does nothing extra; Snackbar dismisses itself when its action is clicked.
     */
    public class snackBarListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

        }
    }


    public void onDateCancelled(View view) {
        // Hides the date picker without touching pickedCalendar or the back stack.
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(datePickerFrag);
        fragmentTransaction.commit();
    }

    public void onDatePress(View view) {
        datePicker = findViewById(R.id.optionDate);
        Calendar today = Calendar.getInstance();
        // Only year, month and day are set, so dateSelected keeps the current time of day. Picking
        // today gives a time a moment after today and passes. Picking yesterday is before today
        // and is rejected.
        Calendar dateSelected = Calendar.getInstance();
        dateSelected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        boolean checkDate = false;
        if (dateSelected.before(today)) {
            checkDate = true;
            Snackbar.make(findViewById(R.id.theWebKit), "Date cannot be before Today", Snackbar.LENGTH_SHORT).show();
        }
        if (!checkDate) {
            // pickedCalendar must be set before the time picker opens; onTimePress reads and
            // changes it.
            pickedCalendar = dateSelected;
            fragmentTransaction = fragmentManager.beginTransaction();
            timePickerFrag = new timePickerFragment();
            fragmentTransaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            fragmentTransaction.hide(datePickerFrag);
            // Tag "home" and the "toSaveDate" back-stack entry mean Back undoes this transaction:
            // the time picker is removed and the hidden date picker is shown again.
            fragmentTransaction.add(R.id.fragmentContainer, timePickerFrag, "home");
            fragmentTransaction.addToBackStack("toSaveDate");
            fragmentTransaction.commit();
        }


    }

    public void onTimeCancel(View view) {
        // Pops the "toSaveDate" entry, which removes the time picker and brings the date picker
        // back.
        onBackPressed();
    }

    public void onTimePress(View view) {
        timePicker = findViewById(R.id.optionTime);
        Calendar now = Calendar.getInstance();
        now.add(Calendar.SECOND, -5);
        // sendCal is the same object as pickedCalendar, so setting hour and minute changes
        // pickedCalendar too.
        Calendar sendCal = pickedCalendar;
        // Hour is 0–23. The seconds still come from the moment onDatePress ran until they are
        // zeroed below.
        sendCal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        sendCal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        boolean checkDate = false;
        // Compared against now minus 5 seconds. For example, at 10:30:20 the limit is 10:30:15;
        // choosing 10:30 today with leftover seconds of 50 gives 10:30:50, which passes.
        if (sendCal.before(now)) {
            checkDate = true;
            Snackbar.make(findViewById(R.id.theWebKit), "Time cannot be before now", Snackbar.LENGTH_LONG).show();
        }
        if (!checkDate) {
            // Seconds are zeroed only after the check, so a time in the current minute can end up
            // a few seconds in the past; milliseconds are left as they were.
            sendCal.set(Calendar.SECOND, 0);
            pickedCalendar = sendCal;
            fragmentTransaction = fragmentManager.beginTransaction();
            // Closes the picker flow the same way the remind toggle does, then saves with the
            // reminder flag.
            fragmentManager.popBackStack();
            fragmentTransaction.remove(timePickerFrag);
            fragmentTransaction.hide(datePickerFrag);
            fragmentTransaction.commit();
            timePickerFrag = null;
            saveTheDeal(true);
        }
    }

    /**
     * Each save gets a random UUID id. A reminder uses pickedCalendar as its date; a plain save
     * uses the current time. The analytics event is logged before the limit check, so it is sent
     * even when the dialog stops the save.
     */
    private void saveTheDeal(boolean isRemind) {
        DealSaved dealSaved;
        if (isRemind) {
            dealSaved = new DealSaved(UUID.randomUUID().toString(), dealDetails.getDealIcon(), dealDetails.getDealTitle(),
                    dealDetails.getDealTime(), dealDetails.getDealCategory(), dealDetails.getDealOZUrl(), true,
                    pickedCalendar.getTime());
            Bundle params = new Bundle();
            params.putString("screen_name", "WebActivity");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Normal");
            mFirebaseAnalytics.logEvent("RemindDeals", params);
        } else {
            Calendar today = Calendar.getInstance();
            dealSaved = new DealSaved(UUID.randomUUID().toString(), dealDetails.getDealIcon(), dealDetails.getDealTitle(),
                    dealDetails.getDealTime(), dealDetails.getDealCategory(), dealDetails.getDealOZUrl(), false,
                    today.getTime());
            Bundle params = new Bundle();
            params.putString("screen_name", "WebActivity");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Normal");
            mFirebaseAnalytics.logEvent("SaveDeals", params);
        }
        // The limit uses the startup count; for example, a count of 3 shows the dialog and a count
        // of 2 saves directly. Saves made here do not change the count.
        if (!skippedTutorial && savedDealCount >= 3) {
            AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
            // Copied to a final local so the anonymous button listener can capture it.
            final DealSaved toSave = dealSaved;
            saveDialog.setTitle("You've reached the maximum number of save for Non-Pro users.")
                    .setMessage("View a video ad to save an extra deal?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Must be set before the ad plays, because the reward callback saves
                            // tempSave rather than a parameter.
                            tempSave = toSave;
                            launchVideoAds();
                        }
                    })
                    .setNeutralButton("Learn More", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
                            startActivity(aboutIntent);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            AlertDialog alert = saveDialog.create();
            alert.show();
            return;
        }
        // The reminder notification is scheduled only after the row is saved, using the same
        // DealSaved object.
        dbService.saveOneDeal(dealSaved, this);
        if (isRemind) {
            NotifyService.getNotifyService().scheduleLocal(this, dealSaved);
        }
        Snackbar.make(findViewById(R.id.theWebKit), "Deal Saved Successfully", Snackbar.LENGTH_LONG).show();
    }

    private void launchVideoAds() {
        // If no ad is loaded yet, the user only gets an error snackbar and nothing is saved.
        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    // Ad opened.
                }

                @Override
                public void onRewardedAdClosed() {
                    // Ad closed.
                    loadRewardVideoAd();
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem reward) {
                    // User earned reward.
                    dbService.saveOneDeal(tempSave, getApplicationContext());
                    if (tempSave.isSaveReminder()) {
                        NotifyService.getNotifyService().scheduleLocal(getApplicationContext(), tempSave);
                    }

                    Bundle params = new Bundle();
                    params.putString("screen_name", "WebActivity");
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Rewards");
                    mFirebaseAnalytics.logEvent("SaveDeals", params);

                    Snackbar.make(findViewById(R.id.theWebKit), "Deal Saved Successfully", Snackbar.LENGTH_LONG).show();
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // Ad failed to display
                    Snackbar.make(findViewById(R.id.theWebKit), "Error Loading/No Video at the moment. Please try again.", Snackbar.LENGTH_LONG).show();
                }
            };
            // Shows the ad with this callback; the save happens only in onUserEarnedReward.
            rewardedAd.show(this, adCallback);
        } else {
            Snackbar.make(findViewById(R.id.theWebKit), "Error Loading/No Video at the moment. Please try again.", Snackbar.LENGTH_LONG).show();
        }
    }

    private boolean checkIfAlreadySaved() throws ExecutionException, InterruptedException {
        // Keyed only on the deal URL. Every caller catches the checked exceptions and treats a
        // failure as not saved.
        return dbService.checkIfDealExists(dealDetails.getDealOZUrl(), this);
    }

    private class aussieWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            /* Experimental/Test */
            if (DataService.getInstance().abStatus.getExperimental() != null) {
                if (!DataService.getInstance().abStatus.getExperimental()) {
                    return false;
                }
            }
            // eBay URLs that already contain that digit string are left to the WebView. Other eBay
            // URLs are stopped and opened outside the app.
            if (url.contains("ebay.com") && !url.contains("0000000000")) {
                webView.stopLoading();
                callEbayLink(webView, url);
                return true;
            } else if (url.contains("amazon.com.au")) {
                String asinNumber = matchRegex(url);
                if (asinNumber.length() > 0) {
                    webView.stopLoading();
                    callAmazonLink(true, asinNumber);
                    return true;
                }
            } else if (url.contains("amazon.com")) {
                String asinNumber = matchRegex(url);
                if (asinNumber.length() > 0) {
                    webView.stopLoading();
                    callAmazonLink(false, asinNumber);
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the first run of exactly ten uppercase letters or digits anywhere in the URL,
         * query included, or "" when there is none. For example, ".../dp/B0ABCDEFGH?ref=x" gives
         * "B0ABCDEFGH". Lowercase runs never match.
         */
        private String matchRegex(String url) {
            Pattern regex = Pattern.compile("[A-Z0-9]{10}");
            Matcher regexMatcher = regex.matcher(url);
            if (regexMatcher.find()) {
                return regexMatcher.group();
            }

            return "";
        }

        private void callAmazonLink(boolean auAmazon, String asinNumber) {
            StringBuilder builder = new StringBuilder();
            // Builds a short /dp/ product URL for the matching store and adds that store's tag
            // query, then opens it in an outside app.
            builder.append(auAmazon ? "https://www.amazon.com.au/dp/" : "https://www.amazon.com/dp/");
            builder.append(asinNumber);
            builder.append(auAmazon ? "?tag=example-22" : "?tag=example-20");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString()));
            startActivity(intent);
        }

        private void callEbayLink(WebView webView, String sentURL) {
            // finalURL starts as the original, so a URL that fits no case, or one that throws, is
            // still opened as is.
            String finalURL = sentURL;
            try {
                // Rover links have any ten-digit pub and campid values replaced in place.
                if (sentURL.contains("rover")) {
                    finalURL = finalURL.replaceAll("pub=\\d{10}", "pub=1111111111");
                    finalURL = finalURL.replaceAll("campid=\\d{10}", "campid=0000000000");
                } else if (sentURL.matches("https:\\/\\/(www.ebay|ebay).(com.au|com)\\/itm\\/\\d{10,}$")) {
                    finalURL = finalURL + "?mkcid=1&mkrid=705-53470-19255-0&siteid=15&campid=0000000000&customid=&toolid=10001&mkevt=1";
                } else if (sentURL.matches(".+?mkcid=.+")) {
                    finalURL = finalURL.replaceAll("\\?mkcid=.+", "?mkcid=1&mkrid=705-53470-19255-0&siteid=15&campid=0000000000&customid=&toolid=10001&mkevt=1");
                }
            } catch (Exception ignored) {

            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalURL));
            startActivity(intent);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shown on every navigation; onPageFinished hides it again.
            webProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            if (darkMode) {
                // Sets data-color-scheme="dark" on the root element once the new page is first
                // drawn. This uses the activity's webView field, which is the same view the client
                // is attached to.
                webView.loadUrl("javascript:(function() { document.documentElement.setAttribute('data-color-scheme', 'dark')})()");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            webProgress.setVisibility(View.INVISIBLE);
            // History changes with each finished page, so the arrows are re-evaluated here.
            setNavigationArrows();
            shimmer.stopShimmer();
            shimmer.hideShimmer();
            // The page's ad elements are removed only when both flags are set.
            if (skippedTutorial && disableOzbAds) {
                injectJs(view);
            }
        }
    }

    /**
     * An enabled button is fully opaque; a disabled one is dimmed to 0.2.
     */
    private void setNavigationArrows() {
        ImageButton forwardButton = findViewById(R.id.webControlForward);
        ImageButton backButton = findViewById(R.id.webControlBack);

        if (webView.canGoForward()) {
            forwardButton.setEnabled(true);
            forwardButton.setAlpha(1f);
        } else {
            forwardButton.setEnabled(false);
            forwardButton.setAlpha(.2f);
        }

        if (webView.canGoBack()) {
            backButton.setEnabled(true);
            backButton.setAlpha(1f);
        } else {
            backButton.setEnabled(false);
            backButton.setAlpha(.2f);
        }
    }

    public void clickBack(View view) {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void clickForward(View view) {
        if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    public void clickBrowser(View view) {
        // Opens the deal's starting URL, not the page currently shown.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dealDetails.getDealOZUrl()));
        startActivity(browserIntent);
    }

    public void clickReload(View view) {
        // Reloads the starting URL rather than calling reload(), so after browsing it goes back to
        // the deal page.
        webView.loadUrl(dealDetails.getDealOZUrl());
    }

    public void clickShare(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The shared text is "title - url" from dealDetails. The analytics content type is the
        // mode label plus " - OzB".
        String shareBody = dealDetails.getDealTitle() + " - " + dealDetails.getDealOZUrl();
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        intent.setType("text/plain");

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, dealDetails.getDealOZUrl());
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, enumWeb.label + " - OzB");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, params);

        startActivity(Intent.createChooser(intent, getResources().getText(R.string.app_name)));
    }

    private void injectJs(WebView webView) {
        StringBuilder raw = new StringBuilder();
        // The statements run in order, so if an earlier id is missing, getElementById returns
        // null, the TypeError ends the function, and the later removals do not run.
        raw.append("javascript:(function() {");
        raw.append(" document.getElementById('ozbads-0').remove();");
        raw.append("document.getElementById('ozbads-1').remove();");
        raw.append("document.getElementById('ozbads-2').remove();");
        raw.append("document.getElementById('ozbads-3').remove();");
        raw.append("})()");

        webView.loadUrl(raw.toString());
    }

    public class snackBarClassListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Opens AboutActivity with the application context.
            Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(aboutIntent);
        }
    }

    private void initializePreferences() {
        // Reads the private "AussiePrefs" file. All three flags default to false, so a fresh
        // install gets ads, the save limit and light mode. This must run before initializeUI,
        // which reads darkMode and skippedTutorial.
        sharedPreferences = getSharedPreferences(preferenceFile, MODE_PRIVATE);
        skippedTutorial = sharedPreferences.getBoolean("skippedTutorial", false);
        disableOzbAds = sharedPreferences.getBoolean("disableOzb", false);
        darkMode = sharedPreferences.getBoolean("darkMode", false);
    }

}

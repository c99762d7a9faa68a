/*
 * Lists the hot deals page by page. onCreate checks the status DataService fetched at launch and
 * either hands over to ErrorActivity or sets up the screen. loadHot asks DataService for a page,
 * and the result comes back as a local fetch broadcast, registered between onStart and onStop,
 * whose receiver rebuilds the list from DataService.dealArray. pageNo is the page shown and is
 * moved by the next and previous buttons, back and pull to refresh. Ads, skipped when
 * skippedTutorial is set, and unseen announcements are set up once the screen opens.
 */
package com.drabelix.aussiebargain.aussiebargain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.drabelix.aussiebargain.aussiebargain.helper.ABUtils;
import com.drabelix.aussiebargain.aussiebargain.helper.DataService;
import com.drabelix.aussiebargain.aussiebargain.recycler.dealAdapter;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/*
 * Shows the hot deals (the site's front page) in a recycler view.
 * All parsing happens in DataService; this activity only starts the service,
 * waits for a broadcast caught by DealReceiver and displays the data.
 */
public class HotActivity extends BaseActivity {
    FragmentManager fm;
    FragmentTransaction ft;
    DataService dataService;
    private ShimmerFrameLayout shimmer;
    private boolean disableEbay;
    private boolean skippedTutorial;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Zero-based index of the page being shown.
     */
    int pageNo;
    private Fragment adFragment;
    /**
     * loadHot appends the page number to this prefix, for example 2 for the third page.
     */
    private static final String OZHOT = "https://www.ozbargain.com.au/?page=";
    private DealReceiver dealReceiver;
    private SharedPreferences preferences;
    private static final String preferenceFile = "AussiePrefs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot);
        checkStatus();
    }

    /**
     * Maintenance (up to getLatest) and versions below getLowest open ErrorActivity and close this
     * screen.
     */
    private void checkStatus() {
        dataService = DataService.getInstance();
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionName is parsed as a number, so a name such as 1.0.1 throws and the catch
            // below opens the screen without the checks.
            Double cVersion = Double.parseDouble(pInfo.versionName);
            // Maintenance refuses only builds at or below getLatest: with latest 1.0, build 1.0 is
            // refused and build 1.1 is let in.
            if (dataService.abStatus.getMaintenance() && cVersion <= dataService.abStatus.getLatest()) {
                startActivity(new Intent(this, ErrorActivity.class));
                // finish followed by return keeps initializeEverything from running on a screen
                // that is closing.
                finish();
                return;
            }
            if (cVersion < dataService.abStatus.getLowest()) {
                startActivity(new Intent(this, ErrorActivity.class));
                finish();
                return;
            }
            initializeEverything();
        } catch (Exception e) {
            e.printStackTrace();
            initializeEverything();
        }
    }

    private void initializeEverything() {
        shimmer = findViewById(R.id.shimmerHot);
        // Must run before loadHot, which sends disableEbay, and before initializeAd, which reads
        // skippedTutorial.
        initializePreferences();
        pageNo = 0;
        swipeRefreshLayout = findViewById(R.id.hotRefresh);
        getSupportActionBar().setTitle("Hot Deals");
        // The first page is requested before the refresh listener is set, and the list appears
        // only when the fetch broadcast arrives.
        loadHot(0);
        setUpRefresh();
        initializeAd();
        showAnnouncements();
    }

    private void initializePreferences() {
        preferences = getSharedPreferences(preferenceFile, MODE_PRIVATE);
        skippedTutorial = preferences.getBoolean("skippedTutorial", false);
        disableEbay = preferences.getBoolean("disableEbay", false);
    }

    private void initializeAd() {
        fm = getSupportFragmentManager();
        adFragment = fm.findFragmentById(R.id.adHotFragment);
        // Ads load only when skippedTutorial is false. Otherwise the ad fragment is hidden at
        // once.
        if (!skippedTutorial) {
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            AdView mAdView = findViewById(R.id.adMobHotActivity);
            mAdView.loadAd(new AdRequest.Builder().build());
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    hideAd();
                }
            });
        } else {
            hideAd();
        }
    }

    private void hideAd() {
        try {
            ft = fm.beginTransaction();
            ft.hide(adFragment);
            // Allowing state loss lets a failure reported after the activity saved its state hide
            // the ad without throwing. Other errors are only logged.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadHot(int pageNo) {
        shimmer.startShimmer();
        shimmer.showShimmer(true);
        Intent intent = new Intent(HotActivity.this, DataService.class);
        // DataService reads these extras, and disableEbay is the value read when this screen
        // opened.
        intent.putExtra("theURL", OZHOT + pageNo);
        intent.putExtra("hotOrLive", "hot");
        intent.putExtra("disableEbay", disableEbay);
        intent.putExtra("pageNo", pageNo);
        intent.putExtra("category", ABUtils.EnumOzCategory.hotDeals.label);
        startService(intent);
    }

    /**
     * Shows each announcement from the app properties once (its key is stored when shown), unless
     * it has expired (expiry in epoch seconds) or the app's version does not meet its target.
     */
    private void showAnnouncements() {
        if (dataService.abStatus.getAnnouncement() == null) {
            return;
        }
        for (final ABUtils.Announcement announcement : dataService.abStatus.getAnnouncement()) {
            // The prefix keeps each announcement's shown flag apart from the settings in the same
            // preferences file.
            String shownKey = "announcement-" + announcement.getKey();
            if (preferences.getBoolean(shownKey, false)) {
                continue;
            }
            Double expiry = announcement.getExpiry();
            // Expiry is in seconds, so the millisecond clock is divided by 1000, and a null or NaN
            // expiry never expires. With expiry 1700 and a clock of 1701000 ms, 1701 > 1700 and
            // the announcement is skipped.
            if (expiry != null && !expiry.isNaN() && System.currentTimeMillis() / 1000.0 > expiry) {
                continue;
            }
            if (!isTargetVersion(announcement)) {
                continue;
            }
            // Marked as shown before the dialog appears, so it is not shown again even if it is
            // dismissed without a press or the app closes.
            preferences.edit().putBoolean(shownKey, true).apply();
            String buttonTitle = announcement.getButtonTitle();
            new AlertDialog.Builder(this)
                    .setTitle(announcement.getTitle())
                    .setMessage(announcement.getBody())
                    .setPositiveButton(buttonTitle == null || buttonTitle.isEmpty() ? "OK" : buttonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button opens messageUrl only when one is given. Otherwise it
                            // just closes the dialog.
                            String url = announcement.getMessageUrl();
                            if (url != null && !url.isEmpty()) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            }
                        }
                    })
                    .show();
        }
    }

    private boolean isTargetVersion(ABUtils.Announcement announcement) {
        // Without a target version every build qualifies.
        String target = announcement.getTargetVersion();
        if (target == null || target.isEmpty()) {
            return true;
        }
        try {
            double version = Double.parseDouble(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            double targetVersion = Double.parseDouble(target);
            // Compares the build with the target using the announcement's sign: target 1.0 with >=
            // accepts builds 1.0 and 1.1 and refuses 0.9. An unknown sign returns false, and a
            // null sign makes the string switch throw, which the catch also turns into false.
            switch (announcement.getTargetSign()) {
                case "<":
                    return version < targetVersion;
                case "<=":
                    return version <= targetVersion;
                case "=":
                    return version == targetVersion;
                case ">=":
                    return version >= targetVersion;
                case ">":
                    return version > targetVersion;
                default:
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Called on each fetch broadcast. It builds a new adapter over DataService.dealArray every
     * time, then ends the refresh spinner and the shimmer that loadHot started.
     */
    private void populateTable() {
        mRecyclerView = findViewById(R.id.hotRecycle);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new dealAdapter(DataService.dealArray, this, ABUtils.EnumHotLive.HOT);
        mRecyclerView.setAdapter(mAdapter);
        swipeRefreshLayout.setRefreshing(false);
        shimmer.stopShimmer();
        shimmer.hideShimmer();
    }

    public void onNextPage(View view) {
        // A page holding fewer than 20 deals is taken as the last one, so no further page is
        // requested.
        if (DataService.dealArray.size() < 20) {
            Toast.makeText(HotActivity.this, "No More Deals", Toast.LENGTH_SHORT).show();
            return;
        }
        // pageNo moves right after the request, while the list itself changes only when the fetch
        // broadcast arrives.
        loadHot(pageNo + 1);
        mAdapter.notifyDataSetChanged();
        pageNo++;
    }

    public void onPrevPage(View view) {
        if (pageNo == 0) {
            Toast.makeText(HotActivity.this, "No Previous Deals", Toast.LENGTH_SHORT).show();
            return;
        }
        loadHot(pageNo - 1);
        mAdapter.notifyDataSetChanged();
        pageNo--;
    }

    @Override
    public void onBackPressed() {
        // Back steps to the previous page until page 0, where it leaves the screen as usual.
        if (pageNo == 0) {
            super.onBackPressed();
            return;
        }
        loadHot(pageNo - 1);
        mAdapter.notifyDataSetChanged();
        pageNo--;
    }

    private void setUpRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    // Refresh always returns to the first page.
                    pageNo = 0;
                    loadHot(pageNo);
                    // mAdapter is null until the first broadcast has built the list.
                    if (mAdapter != null) mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while starting the load replaces this screen with ErrorActivity.
                    soundTheAlarm();
                }
            }
        });
    }

    private void soundTheAlarm() {
        startActivity(new Intent(getApplicationContext(), ErrorActivity.class));
        finish();
    }

    @Override
    protected void onStart() {
        dealReceiver = new DealReceiver();
        // Registered in onStart and removed in onStop, so a page that arrives while the screen is
        // stopped is never shown, and its shimmer keeps running until the next fetch.
        LocalBroadcastManager.getInstance(this).registerReceiver(dealReceiver, new IntentFilter("fetch"));
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dealReceiver);
        } catch (Exception ignored) {
        }
        super.onStop();
    }

    /**
     * Every fetch broadcast, whatever it carries, refreshes the list from DataService.dealArray.
     */
    private class DealReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            populateTable();
        }
    }
}

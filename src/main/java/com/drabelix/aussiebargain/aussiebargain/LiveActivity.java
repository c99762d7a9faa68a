/*
 * Gates the screen on a remote status check, then lists deals for the chosen category and page.
 * Setup reads preferences, builds the category spinner and calls loadLive. loadLive builds a
 * listing URL and hands it to DataService. When a local "fetch" broadcast arrives, DealReceiver
 * calls populateTable, which binds DataService.liveDealArray to a new adapter and stops the
 * loading signs. pageNo and currentCategory are the state that the paging, back, refresh and
 * spinner handlers read and change before each reload. The receiver is registered only between
 * onStart and onStop, so results that arrive while the screen is stopped are not shown.
 */
package com.drabelix.aussiebargain.aussiebargain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

/*
 * Shows the live deals from ozbargain in a recycler view.
 * All parsing happens in DataService; this activity only starts the service,
 * waits for a broadcast caught by DealReceiver and displays the data.
 */


public class LiveActivity extends BaseActivity implements AdapterView.OnItemSelectedListener {
    FragmentManager fm;
    FragmentTransaction ft;
    DataService dataService;
    Fragment catFrag;
    private ShimmerFrameLayout shimmer;
    private boolean disableEbay;
    private boolean skippedTutorial;
    private FirebaseAnalytics mFirebaseAnalytics;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Zero-based page of the current listing. Callers pass the target page to loadLive first and
     * move this field by one afterwards.
     */
    int pageNo;
    /**
     * Spinner position of the chosen listing. The switch in loadLive maps each position to a URL
     * and title, so its cases must follow the order of R.array.ozCat.
     */
    int currentCategory;
    private Fragment adFragment;
    private static final String OZBASE = "https://www.ozbargain.com.au/";
    private static final String OZDEAL = "https://www.ozbargain.com.au/deals/";
    /**
     * Query suffix placed before the page number, so OZLIVE plus 2 gives the deals path ending in
     * ?page=2.
     */
    private static final String pa = "?page=";
    private static final String OZLIVE = OZDEAL + pa;
    private static final String OZCAT = "https://www.ozbargain.com.au/cat/";
    private DealReceiver dealReceiver; // Custom Broadcast Receiver
    private static final String preferenceFile = "AussiePrefs";




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_live);
        // Decides whether any of the screen's setup runs at all.
        checkStatus();
    }

    /**
     * Gates the screen on the remote status. Maintenance applies only to versions up to getLatest,
     * and versions below getLowest are refused. Either case opens ErrorActivity and closes this
     * screen without setting it up.
     */
    private void checkStatus() {
        dataService=DataService.getInstance();
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionName is read as a number, so "2.1" gives 2.1. A name that does not parse as a
            // double throws and falls to the catch, which still sets the screen up.
            Double cVersion = Double.parseDouble(pInfo.versionName);
            // Example: with maintenance on and getLatest 2.1, version 2.0 is sent to
            // ErrorActivity, while version 2.2 passes this check.
            if(dataService.abStatus.getMaintenance() && cVersion<=dataService.abStatus.getLatest()){
                // Maintenance Mode
                startActivity(new Intent(this, ErrorActivity.class));
                finish();
                return;
            }
            // Example: with getLowest 1.5, version 1.4 is refused even when maintenance is off.
            if(cVersion<dataService.abStatus.getLowest()){
                // Stop Serving
                startActivity(new Intent(this, ErrorActivity.class));
                finish();
                return;
            }
            initializeEverything();
        } catch (Exception e) {
            // Any failure while reading the version or status still opens the full screen rather
            // than blocking it.
            e.printStackTrace();
            initializeEverything();
        }
    }

    /**
     * Order matters here. The shimmer and preferences (disableEbay) must be ready before loadLive
     * runs. InitializeUI assigns swipeRefreshLayout, which loadLive and setUpRefresh use.
     * initializeFragment sets fm, which onItemSelected relies on.
     */
    private void initializeEverything() {
        initializeShimmer();
        initializeLightMaintenance();
        initializePreferences();
        InitializeUI();
        initializeFragment();
        loadLive(0);
        setUpRefresh();
        initializeAd();
    }

    private void initializeShimmer() {
        shimmer=findViewById(R.id.shimmerLive);
    }


    private void initializeLightMaintenance() {
        LinearLayout lightLayout=findViewById(R.id.lightMaintenanceLiveLayout);
        // A null or empty message hides the banner entirely.
        if(dataService.abStatus.getLightMaintenance()==null || dataService.abStatus.getLightMaintenance().equalsIgnoreCase("")){
            lightLayout.setVisibility(View.GONE);
            return;
        }
        lightLayout.setVisibility(View.VISIBLE);
        TextView lightMaintenance=findViewById(R.id.lightMaintenanceLive);
        lightMaintenance.setText(dataService.abStatus.getLightMaintenance());
    }

    private void InitializeUI() {
        // Each setup starts at the first page of New Deals, matching spinner position 0.
        pageNo=0;
        currentCategory=0;
        swipeRefreshLayout=findViewById(R.id.liveRefresh);
        getSupportActionBar().setTitle("New Deals");
        Spinner spinner=findViewById(R.id.catSpinner);
        // The spinner starts at position 0, which equals currentCategory. onItemSelected therefore
        // ignores that position, so the first selection does not load a second time on top of
        // loadLive(0).
        spinner.setOnItemSelectedListener(this);
        ArrayAdapter<CharSequence> myAdapter= ArrayAdapter.createFromResource(this, R.array.ozCat, R.layout.spinner_list);
        myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(myAdapter);
    }

    private void initializeAd() {
        fm=getSupportFragmentManager();
        adFragment=fm.findFragmentById(R.id.adLiveFragment);
        if(!skippedTutorial){ // show ads unless the tutorial was skipped
            // Ads are set up only for users who did not skip the tutorial.
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            AdView mAdView = findViewById(R.id.adMobLiveActivity);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener(){
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    try{
                        ft=fm.beginTransaction();
                        ft.hide(adFragment);
                        // commitAllowingStateLoss is used because the ad failure callback may
                        // arrive after the activity state is saved, when a plain commit would
                        // throw.
                        ft.commitAllowingStateLoss();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
        else {
            // With the tutorial skipped, no ad is requested and its fragment is simply hidden.
            try{
                ft=fm.beginTransaction();
                ft.hide(adFragment);
                ft.commitAllowingStateLoss();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The category picker starts hidden. The change-category menu action toggles it, and choosing
     * a new category hides it again.
     */
    private void initializeFragment() {
        fm=getSupportFragmentManager();
        catFrag=fm.findFragmentById(R.id.catFragment);
        ft=fm.beginTransaction();
        ft.hide(catFrag);
        ft.commit();
    }

    /**
     * The parameter shadows the pageNo field, and callers update the field only after this call.
     * Example: on page 1 of Popular, onNextPage calls loadLive(2), which requests the popular
     * deals path with ?page=2.
     */
    private void loadLive(int pageNo) {
        shimmer.startShimmer();
        shimmer.showShimmer(true);
        String url;
        // Starts as newDeals. On the divider and default paths this value is not used, because
        // those paths return before the intent is built.
        ABUtils.EnumOzCategory category= ABUtils.EnumOzCategory.newDeals;
        switch (currentCategory){
            case 0:
                //New Deals
                url=OZLIVE+pageNo;
                getSupportActionBar().setTitle("New Deals");
                category= ABUtils.EnumOzCategory.newDeals;
                break;
            case 1:
                // Freebies
                url=OZBASE+"freebies"+pa+pageNo;
                getSupportActionBar().setTitle("Freebies");
                category= ABUtils.EnumOzCategory.freebies;
                break;
            case 2:
                // Popular
                url=OZDEAL+"popular"+pa+pageNo;
                getSupportActionBar().setTitle("Popular");
                category= ABUtils.EnumOzCategory.popular;
                break;
            case 3:
                // Expiring
                url=OZDEAL+"expiring"+pa+pageNo;
                getSupportActionBar().setTitle("Expiring");
                category= ABUtils.EnumOzCategory.expiring;
                break;
            case 4:
                // Starting
                url=OZDEAL+"starting"+pa+pageNo;
                getSupportActionBar().setTitle("Starting Soon");
                category= ABUtils.EnumOzCategory.starting;
                break;
            case 5:
                // Long Running
                url=OZDEAL+"longrunning"+pa+pageNo;
                getSupportActionBar().setTitle("Long Running");
                category= ABUtils.EnumOzCategory.longRunning;
                break;
            // Case 6 falls through into default, so the divider shows its notice and also gets an
            // empty URL.
            case 6: //divider
                Snackbar.make(findViewById(R.id.liveRecycle),"Mate. This the divider.", Snackbar.LENGTH_SHORT).show();
            default:
                url="";
                break;
            case 7:
                url=OZCAT+"automotive"+pa+pageNo;
                getSupportActionBar().setTitle("Automotive");
                category= ABUtils.EnumOzCategory.automotive;
                break;
            case 8:
                url=OZCAT+"books-magazines"+pa+pageNo;
                getSupportActionBar().setTitle("Books & Magazines");
                category= ABUtils.EnumOzCategory.books;
                break;
            case 9:
                url=OZCAT+"computing"+pa+pageNo;
                getSupportActionBar().setTitle("Computing");
                category= ABUtils.EnumOzCategory.computing;
                break;
            case 10:
                url=OZCAT+"dining-takeaway"+pa+pageNo;
                getSupportActionBar().setTitle("Dining & Takeaway");
                category= ABUtils.EnumOzCategory.dining;
                break;
            case 11:
                url=OZCAT+"education"+pa+pageNo;
                getSupportActionBar().setTitle("Education");
                category= ABUtils.EnumOzCategory.education;
                break;
            case 12:
                url=OZCAT+"electrical-electronics"+pa+pageNo;
                getSupportActionBar().setTitle("Electrical & Electronics");
                category= ABUtils.EnumOzCategory.electrical;
                break;
            case 13:
                url=OZCAT+"entertainment"+pa+pageNo;
                getSupportActionBar().setTitle("Entertainment");
                category= ABUtils.EnumOzCategory.entertainment;
                break;
            case 14:
                url=OZCAT+"fashion-apparel"+pa+pageNo;
                getSupportActionBar().setTitle("Fashion & Apparel");
                category= ABUtils.EnumOzCategory.fashion;
                break;
            case 15:
                url=OZCAT+"financial"+pa+pageNo;
                getSupportActionBar().setTitle("Financial");
                category= ABUtils.EnumOzCategory.financial;
                break;
            case 16:
                url=OZCAT+"gaming"+pa+pageNo;
                getSupportActionBar().setTitle("Gaming");
                category= ABUtils.EnumOzCategory.gaming;
                break;
            case 17:
                url=OZCAT+"groceries"+pa+pageNo;
                getSupportActionBar().setTitle("Groceries");
                category= ABUtils.EnumOzCategory.groceries;
                break;
            case 18:
                url=OZCAT+"health-beauty"+pa+pageNo;
                getSupportActionBar().setTitle("Health & Beauty");
                category= ABUtils.EnumOzCategory.health;
                break;
            case 19:
                url=OZCAT+"home-garden"+pa+pageNo;
                getSupportActionBar().setTitle("Home & Garden");
                category= ABUtils.EnumOzCategory.home;
                break;
            case 20:
                url=OZCAT+"internet"+pa+pageNo;
                getSupportActionBar().setTitle("Internet");
                category= ABUtils.EnumOzCategory.internet;
                break;
            case 21:
                url=OZCAT+"mobile"+pa+pageNo;
                getSupportActionBar().setTitle("Mobile");
                category= ABUtils.EnumOzCategory.mobile;
                break;
            case 22:
                url=OZCAT+"pets"+pa+pageNo;
                getSupportActionBar().setTitle("Pets");
                category= ABUtils.EnumOzCategory.pets;
                break;
            case 23:
                url=OZCAT+"sports-outdoors"+pa+pageNo;
                getSupportActionBar().setTitle("Sports & Outdoors");
                category= ABUtils.EnumOzCategory.sports;
                break;
            case 24:
                url=OZCAT+"toys-kids"+pa+pageNo;
                getSupportActionBar().setTitle("Toys & Kids");
                category= ABUtils.EnumOzCategory.toys;
                break;
            case 25:
                url=OZCAT+"travel"+pa+pageNo;
                getSupportActionBar().setTitle("Travel");
                category= ABUtils.EnumOzCategory.travel;
                break;
            case 26:
                url=OZCAT+"other"+pa+pageNo;
                getSupportActionBar().setTitle("Other");
                category= ABUtils.EnumOzCategory.other;
                break;
        }
        // Leaving the shimmer or refresh spinner running here would keep the screen looking busy
        // forever, since no broadcast will come.
        if ("".equals(url)) {//divider or unknown category. Nothing to load, so stop the loading signs.
            swipeRefreshLayout.setRefreshing(false);
            shimmer.stopShimmer();
            shimmer.hideShimmer();
            return ;
        }
        // The result is not returned here. DataService reads these extras, and the list is shown
        // only when the "fetch" broadcast reaches DealReceiver.
        Intent intent=new Intent(LiveActivity.this, DataService.class);
        intent.putExtra("theURL", url);
        intent.putExtra("hotOrLive", "live");
        intent.putExtra("disableEbay", disableEbay);
        intent.putExtra("pageNo", pageNo);
        intent.putExtra("category", category.label);
        startService(intent); //trigger the service here
    }


    /**
     * Only local broadcasts with the action "fetch" reach DealReceiver.
     */
    private void setReceiver(){
        dealReceiver=new DealReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("fetch");
        LocalBroadcastManager.getInstance(this).registerReceiver(dealReceiver,filter);
    }

    /**
     * Builds a fresh adapter over the static DataService.liveDealArray on every broadcast, then
     * clears both loading indicators.
     */
    private void populateTable() {
        mRecyclerView=findViewById(R.id.liveRecycle);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager=new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter=new dealAdapter(DataService.liveDealArray, this, ABUtils.EnumHotLive.LIVE);
        mRecyclerView.setAdapter(mAdapter);
        swipeRefreshLayout.setRefreshing(false);
        shimmer.stopShimmer();
        shimmer.hideShimmer();
    }

    /**
     * Both flags default to false when they have never been stored.
     */
    private void initializePreferences() {
        SharedPreferences preferences=getSharedPreferences(preferenceFile, MODE_PRIVATE);
        skippedTutorial=preferences.getBoolean("skippedTutorial", false);
        disableEbay=preferences.getBoolean("disableEbay", false);
    }

    /**
     * Takes a View so it can serve as a click handler. It does nothing without a URL. Otherwise it
     * logs the message and URL joined by "::", then opens the URL in another app.
     */
    public void loadLightMaintenance(View view){
        if(dataService.abStatus.getLightMaintenanceUrl()==null || dataService.abStatus.getLightMaintenanceUrl().equalsIgnoreCase("")){
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,dataService.abStatus.getLightMaintenance()+"::"+dataService.abStatus.getLightMaintenanceUrl());
        mFirebaseAnalytics.logEvent("LightMaintenance", bundle);
        Intent intent= new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(dataService.abStatus.getLightMaintenanceUrl()));
        startActivity(intent);
    }

    public void onNextPage(View view){
        // A page with fewer than 20 deals is treated as the last one. Example: with 12 deals a
        // toast shows and pageNo stays the same.
        if(DataService.liveDealArray.size()<20){
            Toast.makeText(LiveActivity.this, "No More Deals", Toast.LENGTH_SHORT).show();
            return;
        }
        // The next page is requested before pageNo is incremented. notifyDataSetChanged redraws
        // the current adapter over the shared list while the new page loads.
        loadLive(pageNo+1);
        mAdapter.notifyDataSetChanged();
        pageNo++;
    }

    public void onPrevPage(View view){
        // Page 0 has nothing before it.
        if(pageNo==0){
            Toast.makeText(LiveActivity.this, "No Previous Deals", Toast.LENGTH_SHORT).show();
            return;
        }
        loadLive(pageNo-1);
        mAdapter.notifyDataSetChanged();
        pageNo--;
    }

    @Override
    public void onBackPressed() {
        // Back on page 0 leaves the screen. On later pages it steps back one page, the same way
        // onPrevPage does.
        if(pageNo==0){
            super.onBackPressed();
            return;
        }
        loadLive(pageNo-1);
        mAdapter.notifyDataSetChanged();
        pageNo--;
    }

    private void setUpRefresh() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try{
                    pageNo=0; // load first page when refreshed
                    loadLive(pageNo);
                    // No adapter yet before the first deal broadcast.
                    if(mAdapter!=null) mAdapter.notifyDataSetChanged();
                }
                catch (Exception e){
                    e.printStackTrace();
                    // A failed refresh sends the user to ErrorActivity and closes this screen.
                    soundTheAlarm();
                }
            }
        });
    }

    /**
     * Opens the error screen and finishes this one, so back does not return to a broken list.
     */
    private void soundTheAlarm() {
        Intent startIntent=new Intent(getApplicationContext(), ErrorActivity.class);
        startActivity(startIntent);
        finish();
    }

    @Override
    protected void onStart() {
        // Registered on every start and paired with the unregister in onStop, so deal results
        // reach the list only while the screen is visible.
        setReceiver();
        super.onStart();
    }

    @Override
    protected void onStop() {
        try{
            // Any exception here, such as the receiver not being registered, is ignored so that
            // onStop always completes.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dealReceiver);
        }
        catch (Exception ignored){

        }
        super.onStop();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reselecting the current position does nothing. A new position hides the picker, resets
        // to page 0 and loads the first page of that listing.
        if(currentCategory!=position){
            ft=fm.beginTransaction();
            ft.hide(catFrag);
            ft.commit();
            currentCategory=position;
            pageNo=0;
            loadLive(0);
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Ignores the intent's contents; the deals are read from DataService.liveDealArray inside
     * populateTable.
     */
    private class DealReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            populateTable();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.change_category, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Toggles the category picker's visibility. The method returns true for every item,
        // including this one.
        if(id==R.id.action_changeCat){

            ft=fm.beginTransaction();
            if(catFrag.isHidden()){
                ft.show(catFrag);
            }
            else{
                ft.hide(catFrag);
            }
            ft.commit();
        }
        return true;
    }
}

/*
 * Lets the user search deals by term and category, page through results and pull to refresh. After
 * the version gate in checkStatus, setup covers the UI, the preferences, the hidden category
 * fragment and the refresh listener. Each search, page change or refresh goes through loadSearch,
 * which starts SearchService with the term, zero-based page, category ID and preference flags.
 * Results come back as a local "fetch" broadcast, which SearchReceiver turns into a populateTable
 * call that reads the static SearchService.searchArray. The receiver is registered only between
 * onStart and onStop, so a broadcast sent while the screen is stopped is not handled.
 */
package com.drabelix.aussiebargain.aussiebargain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

import com.drabelix.aussiebargain.aussiebargain.helper.DataService;
import com.drabelix.aussiebargain.aussiebargain.helper.SearchService;
import com.drabelix.aussiebargain.aussiebargain.recycler.searchAdapter;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SearchActivity extends BaseActivity implements
        AdapterView.OnItemSelectedListener
{
    private RecyclerView mRecyclerView;
    /**
     * Null until the first non-empty result arrives; populateTable builds a new adapter for each
     * non-empty result.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private LinearLayout emptySearch;
    private ProgressBar progressBar;
    private SearchService searchService;
    /**
     * Term of the last submitted search; paging, back and refresh all reuse it rather than
     * whatever the text field now holds.
     */
    private String currentSearchTerm = "";
    /**
     * Holds a category ID from getCatFilter, not a spinner position; 0 means all categories.
     */
    private int currentCatFilter;
    private SearchReceiver searchReceiver;

    private SwipeRefreshLayout swipeRefreshLayout;

    private FragmentManager fm;
    private FragmentTransaction ft;
    /**
     * Category panel from the layout; it starts hidden, is toggled by the action bar item and is
     * hidden again when the category changes.
     */
    private Fragment searchCatFrag;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Zero-based result page; onPrevPage and onBackPressed never take it below 0.
     */
    private int pageNo;
    //Preferences
    private Boolean disableEbayPref;
    private Boolean disableEbay;
    private Boolean hideExpiredSearch;

    private static final String preferenceFile = "AussiePrefs";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        // FirebaseAnalytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        setContentView(R.layout.activity_search);

        searchService = SearchService.getInstance();

        // The rest of setup runs only from checkStatus, and not at all when it sends the user to
        // ErrorActivity.
        checkStatus();

    }

    /**
     * Opens ErrorActivity instead of the search UI when the app version is blocked, and closes this
     * screen.
     */
    private void checkStatus()
    {
        DataService dataService = DataService.getInstance();
        double version;
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            // versionName must parse as a plain decimal such as "2.5"; a name like "2.5.1" throws,
            // and the catch below then sets up the screen as if the check had passed.
            version = Double.parseDouble(versionName);

            // Under maintenance, builds at or below the latest version are blocked: with latest
            // 2.5, version 2.5 is blocked, while 2.6 goes on to the lowest-version check.
            if(dataService.abStatus.getMaintenance() && version <= dataService.abStatus.getLatest())
            {
                startActivity(new Intent(SearchActivity.this, ErrorActivity.class));
                finish();
            }
            else if(version < dataService.abStatus.getLowest())
            {
                startActivity(new Intent(SearchActivity.this, ErrorActivity.class));
                finish();
            }
            else
            {
                initializeEverything();
            }

        }
        catch (Exception e)
        {
            // Any failure in the check lets the screen open normally.
            e.printStackTrace();
            initializeEverything();
        }
    }

    private void initializeEverything()
    {
        // initializeUI must run first, because setUpRefresh uses the SwipeRefreshLayout it finds.
        initializeUI();
        initializePreferences();
        initializeFragment();
        setUpRefresh();
    }

    private void initializeUI()
    {
        pageNo = 0;
        currentCatFilter = 0;
        // Action bar title
        getSupportActionBar().setTitle("Search Deals");

        //  Set up Swipe to Refresh
        swipeRefreshLayout = findViewById(R.id.searchRefresh);

        // Spinner
        Spinner spinner = findViewById(R.id.searchCatSpinner);
        // The spinner reports position 0 once set up; getCatFilter maps that to 0, equal to the
        // starting filter, so the first callback changes nothing.
        spinner.setOnItemSelectedListener(this);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.ozSearchCat, R.layout.spinner_list);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        mRecyclerView = findViewById(R.id.searchRecycle);
        //  Linear Layout
        emptySearch = findViewById(R.id.SearchEmptyLayout);
        //  Progress Bar
        progressBar = findViewById(R.id.searchProgressBar);

    }

    private void initializePreferences()
    {
        //SharedPreference
        SharedPreferences sharedPreferences = getSharedPreferences(preferenceFile, MODE_PRIVATE);
        disableEbayPref = sharedPreferences.getBoolean("disableEbay", false);
        disableEbay = sharedPreferences.getBoolean("disableEbay", false);
        hideExpiredSearch = sharedPreferences.getBoolean("hideExpiredSearch", false);
    }

    private void initializeFragment()
    {
        fm = getSupportFragmentManager();
        searchCatFrag = fm.findFragmentById(R.id.searchCatFragment);

        ft = fm.beginTransaction();
        // The category panel stays hidden until the action bar item shows it.
        ft.hide(searchCatFrag);
        ft.commit();
    }



    public void searchSubmit(View v) {
        TextView searchfield = findViewById(R.id.searchTextField);
        String theSearch = searchfield.getText().toString();

        //  Dissmiss keyboard
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchfield.getWindowToken(), 0);
        }
        catch (Exception e)
        {
            Log.d("AB-searchTag", "Inside Catch keyboard dismiss");
        }

        // Only the exact empty string is refused; whitespace-only text is still searched.
        if(theSearch.equals(""))
        {
            Snackbar.make(findViewById(R.id.searchTextField), "Search field cannot be empty.", Snackbar.LENGTH_LONG).show();
        }
        else {
            //  Show Loading
            progressBar.setVisibility(View.VISIBLE);
            //  Start the search from the first page
            currentSearchTerm = theSearch;
            // A new term always starts from page 0, whatever page the previous search was on.
            pageNo = 0;
            loadSearch(theSearch, pageNo, currentCatFilter);

            //  LOG SEARCH EVENT
            Bundle bundle = new Bundle();
            // The event value joins the term and the category name, e.g. "laptop" with filter 12
            // gives "laptop::Computing".
            bundle.putString("search_term", theSearch + "::" + getCurrentCatString(currentCatFilter));
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);

        }
    }

    /**
     * Starts SearchService with the query as extras and returns at once; results arrive later
     * through SearchReceiver, and populateTable hides the progress bar again.
     */
    private void loadSearch(String theTerm, int pageNo, int theCat)
    {
        //  Show Loading
        progressBar.setVisibility(View.VISIBLE);

        Intent searchIntent = new Intent(SearchActivity.this, SearchService.class);
        searchIntent.putExtra("theTerm", theTerm);
        searchIntent.putExtra("pageNo", pageNo);
        searchIntent.putExtra("theCat", theCat);

        //  Check if we have a disableEbay preference passed.
        if(!disableEbayPref)
        {
            // With disableEbayPref false the service always gets false; only when it is true is
            // the stored disableEbay value forwarded.
            searchIntent.putExtra("disableEbay", false);
        }
        else
        {
            searchIntent.putExtra("disableEbay", disableEbay);
        }
        searchIntent.putExtra("hideExpiredSearch", hideExpiredSearch);
        startService(searchIntent);
    }

    //  Populate the Table
    private void populateTable()
    {
        progressBar.setVisibility(View.GONE);
        // Results are read from the static SearchService.searchArray, not from the broadcast's
        // extras.
        if(SearchService.searchArray.size() == 0)
        {
            // With no results, the list and the empty layout are left as they were.
            Snackbar.make(findViewById(R.id.searchTextField), "No Results found for search term", Snackbar.LENGTH_LONG).show();
        }
        else {
            //  Remove Empty Layout
            emptySearch.setVisibility(View.GONE);
            mRecyclerView.setHasFixedSize(true);
            // A new layout manager and adapter are built for each result set, so the adapter wraps
            // the current searchArray.
            mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // Specify an adapter.
            mAdapter = new searchAdapter(SearchService.searchArray, this);
            mRecyclerView.setAdapter(mAdapter);
        }
        //  Stop Refreshing
        swipeRefreshLayout.setRefreshing(false);
    }

    public void onNextPage(View v)
    {
        // A page with fewer than 10 results is taken as the last: with 7 results the user gets "No
        // More Deals" and pageNo stays put.
        if(SearchService.searchArray.size() < 10)
        {
            Toast.makeText(SearchActivity.this,"No More Deals", Toast.LENGTH_SHORT).show();
        }
        else
        {
            pageNo++;
            loadSearch(currentSearchTerm, pageNo, currentCatFilter);
            mAdapter.notifyDataSetChanged();
        }
    }
    public void onPrevPage(View v)
    {
        if(pageNo == 0)
        {
            Toast.makeText(SearchActivity.this,"No Previous Deals", Toast.LENGTH_SHORT).show();
        }
        else
        {
            pageNo--;
            loadSearch(currentSearchTerm, pageNo, currentCatFilter);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {

        // Back steps to the previous results page; only on page 0 does it leave the screen.
        if(pageNo == 0)
        {
            super.onBackPressed();
        }
        else
        {
            pageNo--;
            loadSearch(currentSearchTerm, pageNo, currentCatFilter);
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Called from onStart, so each start registers a fresh receiver that onStop later unregisters.
     */
    private void setReceiver()
    {
        searchReceiver = new SearchReceiver();
        IntentFilter searchFilter = new IntentFilter();
        // Only this action name is handled, so it must match the action SearchService broadcasts.
        searchFilter.addAction("fetch");
        LocalBroadcastManager.getInstance(this).registerReceiver(searchReceiver, searchFilter);
    }

    private class SearchReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Every broadcast, whatever its extras, simply redraws from searchArray.
            populateTable();
        }
    }

    private void setUpRefresh()
    {
        //  Setup On Refresh
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh()
                    {
                        // With no results on this screen there is nothing to reload, so the spinner
                        // is stopped at once.
                        if(mAdapter != null && !SearchService.searchArray.isEmpty()){
                            try {
                                progressBar.setVisibility(View.VISIBLE);
                                // A refresh reloads the current term from page 0, not the page
                                // being viewed; the spinner keeps turning until populateTable
                                // stops it.
                                pageNo = 0;
                                loadSearch(currentSearchTerm, pageNo, currentCatFilter);
                                mAdapter.notifyDataSetChanged();
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                                // A failure while starting the reload sends the user to
                                // ErrorActivity and closes this screen.
                                soundTheAlarm();
                            }
                        }
                        else {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
        );
    }

    private void soundTheAlarm() {
        startActivity(new Intent(getApplicationContext(), ErrorActivity.class));
        finish();
    }



    /**
     * Category Selection
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long l) {

        // Only a change of category ID acts; picking the current one again does nothing. The new
        // filter does not rerun the search and applies from the next submit, page change or
        // refresh.
        if(currentCatFilter != getCatFilter(position)) {
            ft = fm.beginTransaction();
            ft.hide(searchCatFrag);
            ft.commit();
            currentCatFilter = getCatFilter(position);
            Toast.makeText(this, String.valueOf(currentCatFilter), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Convert Spinner Selection to Cat ID
     * @return category ID
     */
    private int getCatFilter(int position)
    {
        // Maps spinner positions 0 to 20 to category IDs, e.g. position 4 gives 100763; any other
        // position falls back to 0, all categories.
        int catId = 0;

        switch (position)
        {
            case 0: catId = 0;
                break;
            case 1: catId = 9;
                break;
            case 2: catId = 10;
                break;
            case 3: catId = 12;
                break;
            case 4: catId = 100763;
                break;
            case 5: catId = 17;
                break;
            case 6: catId = 13;
                break;
            case 7: catId = 14;
                break;
            case 8: catId = 8;
                break;
            case 9: catId = 15;
                break;
            case 10: catId = 32155;
                break;
            case 11: catId = 16;
                break;
            case 12: catId = 18;
                break;
            case 13: catId = 19;
                break;
            case 14: catId = 20;
                break;
            case 15: catId = 21;
                break;
            case 16: catId = 22;
                break;
            case 17: catId = 40446;
                break;
            case 18: catId = 23;
                break;
            case 19: catId = 24;
                break;
            case 20: catId = 25;
                break;
        }
        return catId;
    }

    private String getCurrentCatString(int cat)
    {
        // Inverse of getCatFilter for the analytics event: every ID it returns has a name here
        // (100763 gives "Dining & Takeaway"), and 0 or any unknown ID gives this default.
        String catString = "All Categories";
        switch (cat)
        {
            case 9: return "Automotive";
            case 10: return  "Books & Magazines";
            case 12: return  "Computing";
            case 100763: return  "Dining & Takeaway";
            case 17: return  "Education";
            case 13: return  "Electrical & Electronics";
            case 14: return  "Entertainment";
            case 8: return  "Fashion & Apparel";
            case 15: return  "Financial";
            case 32155: return  "Gaming";
            case 16: return  "Groceries";
            case 18: return  "Health & Beauty";
            case 19: return  "Home & Garden";
            case 20: return  "Internet";
            case 21: return  "Mobile";
            case 22: return  "Pets";
            case 40446: return  "Sports & Outdoors";
            case 23: return  "Toys & Kids";
            case 24: return  "Travel";
            case 25: return  "Other";

        }
        return catString;
    }

    /**
     * Search Category Selection on Action Bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_category, menu);
        // Returning true makes the inflated category item show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // This item toggles the category panel; any other item falls through and is still reported
        // as handled.
        if(item.getItemId() == R.id.action_searchCat)
        {
            ft = fm.beginTransaction();
            if(searchCatFrag.isHidden())
            {
                ft.show(searchCatFrag);
            }
            else
            {
                ft.hide(searchCatFrag);
            }
            ft.commit();
        }
        return true;
    }

    @Override
    protected void onStart()
    {
        setReceiver();
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        try {
            // Any failure while unregistering is swallowed, so super.onStop() is always reached.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(searchReceiver);
        }catch (Exception e){}
        super.onStop();
    }
}

/*
 * Lets the user choose which deal notifications to receive: a Hot and a Live group of 21 switches
 * each (an "all" switch plus 20 categories) and a list of single-word keyword tags. On start,
 * GetSub fetches the saved subscription on a background thread, and turnSwitchesOn applies it to
 * the tags and switches, enables the add and save buttons and attaches the "all" switch listeners.
 * Saving asks Firebase for the instance ID token; prepareJsonObject turns the current switches and
 * tags into one JSON payload, PostSub posts it and onSaveComplete reports the HTTP result. Both
 * requests name the device by the fcm-id value kept in SharedPreferences. When the skippedTutorial
 * preference is false, adding a keyword past the third needs a watched rewarded ad.
 */
package com.drabelix.aussiebargain.aussiebargain;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity {

    /**
     * The add and save buttons are always switched together by toggleUserInputs. They stay
     * disabled from initializeUI until the fetched state is applied, and again while a save
     * request is running.
     */
    Button keywordAddButton;
    Button saveButton;
    /**
     * Made visible when a save starts and hidden again by both turnSwitchesOn and onSaveComplete,
     * so it is gone once either request ends.
     */
    ProgressBar progressBar;

    /**
     * Holds the keywords as upper-cased strings. Its tag list is what addKeyword checks for
     * duplicates and the limit, and what prepareTopic sends as "topics".
     */
    TagContainerLayout tagContainerLayout;
    EditText keywordInput;

    LinearLayout hotSection, liveSection, keywordSection;
    ImageButton hotCollapseButton, liveCollapseButton, keywordCollapseButton;
    /**
     * Each flag records whether its section is hidden. All three start false, so the first tap on
     * any collapse handler hides that section and the next one shows it again.
     */
    boolean isHotCollapsed = false, isLiveCollapsed = false, isKeywordCollapsed = false;

    /**
     * Set only by loadRewardVideoAd, which runs at start when skippedTutorial is false and again
     * after every ad is closed, so the next request gets a newly loaded ad.
     */
    private RewardedAd rewardedAd;

    /**
     * Name of the private preferences file. The skippedTutorial flag and the generated fcm-id are
     * read from it, and the fcm-id is written back to it.
     */
    private static final String preferenceFile = "AussiePrefs";
    SharedPreferences sharedPreferences;

    /**
     * Twenty category switches plus hot_all. Each category matches one OZ-HOT-* key, both when
     * saved state is read in toggleAllSwitches and when the payload is built in prepareJsonObject.
     */
    Switch hot_all, hot_auto, hot_book, hot_computing, hot_dining, hot_education, hot_electrical, hot_entertainment, hot_fashion, hot_financial, hot_gaming, hot_groceries, hot_health, hot_home, hot_internet, hot_mobile, hot_pet, hot_sport, hot_toy, hot_travel, hot_other;
    /**
     * The Live counterpart of the Hot switches. Each category matches one OZ-LIVE-* key, with
     * live_all matching OZ-LIVE-ALL.
     */
    Switch live_all, live_auto, live_book, live_computing, live_dining, live_education, live_electrical, live_entertainment, live_fashion, live_financial, live_gaming, live_groceries, live_health, live_home, live_internet, live_mobile, live_pet, live_sport, live_toy, live_travel, live_other;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        // The order matters. initializeUI sets sharedPreferences and disables the buttons,
        // initializeButton binds the switch fields, and only then does getTagsSelected start the
        // fetch, whose background work reads sharedPreferences and whose result writes to those
        // switches.
        initializeUI();
        initializeButton();
        getTagsSelected();
    }

    private void initializeUI() {

        // Assigned before anything else reads it. addKeyword, prepareJsonObject and GetSub all use
        // this field, so it must be set before the fetch starts in onCreate.
        sharedPreferences = getSharedPreferences(preferenceFile, MODE_PRIVATE);
        // When the flag is false the rewarded ad starts loading now, so it may be ready by the
        // time addKeyword hits the keyword limit and the user taps Yes.
        boolean isPro = sharedPreferences.getBoolean("skippedTutorial", false);
        if (!isPro) {
            loadRewardVideoAd();
        }

        saveButton = findViewById(R.id.notificationSaveButton);
        progressBar = findViewById(R.id.progressbarNotification);

        hotSection = findViewById(R.id.hotSection);
        liveSection = findViewById(R.id.liveSection);
        keywordSection = findViewById(R.id.keywordSection);

        hotCollapseButton = findViewById(R.id.hotCollapseButton);
        liveCollapseButton = findViewById(R.id.liveCollapseButton);
        keywordCollapseButton = findViewById(R.id.keywordCollapseButton);

        tagContainerLayout = findViewById(R.id.tagContainer);
        // TagListener removes a tag when its cross is tapped. Tag taps and long presses do
        // nothing.
        tagContainerLayout.setOnTagClickListener(new TagListener());

        keywordInput = findViewById(R.id.keywordInput);
        // Strips spaces as the user types, so a keyword stays one word before addKeyword ever sees
        // it.
        keywordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                text = text.replaceAll(" ", "");
                // This guard stops an endless loop. setText fires afterTextChanged again, but on
                // that second pass the text has no spaces and equals itself. Example: typing "ab
                // c" gives "abc", setText runs once, the re-entry sees "abc" == "abc" and stops.
                if (!editable.toString().equals(text)) {
                    keywordInput.setText(text);
                    // setText moves the cursor back to the start, so the cursor is put after the
                    // last character to let typing continue in place.
                    keywordInput.setSelection(text.length());
                }
            }
        });

        keywordAddButton = findViewById(R.id.addKeywordButton);

        // Keeps add and save off until turnSwitchesOn runs after GetSub. That way the user cannot
        // save, or add tags that setTags would later replace, before the stored subscription has
        // been applied.
        toggleUserInputs(false);

        Toolbar toolbar = findViewById(R.id.notToolbar);
        setSupportActionBar(toolbar);

        // Any exception while setting up the action bar is logged and skipped, and the rest of the
        // screen still works.
        try {
            getSupportActionBar().setTitle(getString(R.string.manageNotification));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            Log.d("AB-ERROR", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * flag true enables and false disables both buttons. The switches, the keyword field and the
     * tags are not affected.
     */
    private void toggleUserInputs(boolean flag) {
        keywordAddButton.setEnabled(flag);
        saveButton.setEnabled(flag);
    }

    /**
     * Creates a new RewardedAd and starts an asynchronous load. Both load callbacks are empty, so
     * the only sign of success is isLoaded() returning true later in launchVideoAds.
     */
    private void loadRewardVideoAd() {
        rewardedAd = new RewardedAd(NotificationActivity.this,
                "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
            }
        };
        rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
    }

    /**
     * Shows the ad only if it finished loading. Otherwise, and also if showing fails, the same
     * retry snackbar appears and no keyword is added.
     */
    private void launchVideoAds() {

        if (rewardedAd.isLoaded()) {
            RewardedAdCallback adCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {

                }

                @Override
                public void onRewardedAdClosed() {
                    // Closing the ad starts a new load right away, so the next time the limit is
                    // hit there may be another ad ready.
                    loadRewardVideoAd();
                }

                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Adds whatever is in the input, upper-cased, when the reward is granted, then
                    // clears the field.
                    tagContainerLayout.addTag(keywordInput.getText().toString().toUpperCase());
                    keywordInput.setText("");
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    Snackbar.make(findViewById(R.id.notificationSaveButton), "Error Loading/No Video at the moment. Please try again.", Snackbar.LENGTH_LONG).show();
                }
            };
            rewardedAd.show(NotificationActivity.this, adCallback);
        } else {
            Snackbar.make(findViewById(R.id.notificationSaveButton), "Error Loading/No Video at the moment. Please try again.", Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * The checks run in order: empty, shorter than 2, longer than 20, already present, then the
     * limit of 3 tags unless skippedTutorial is set. Each failure shows a dialog and adds nothing.
     * Example: "a" gives the minimum error. "Amazon" when "AMAZON" exists gives the exists error,
     * because the check compares the upper-cased input. A fourth valid word with the flag false
     * opens the video dialog.
     */
    public void addKeyword(View v) {
        String val = keywordInput.getText().toString();
        boolean isPro = sharedPreferences.getBoolean("skippedTutorial", false);
        if (val != null && !val.equalsIgnoreCase("")) {
            if (val.length() < 2) {
                createDialog("Keyword minimum character is 2.", "Keyword Error");
            } else if (val.length() > 20) {
                createDialog("Keyword maximum character is 20.", "Keyword Error");
            } else if (tagContainerLayout.getTags().contains(val.toUpperCase())) {
                createDialog("Keyword already exists.", "Keyword Error");
            } else {
                // This message contains the word "video", which is what makes createDialog add the
                // Yes button that starts the ad. The keyword is then added by onUserEarnedReward
                // instead of here.
                if (!isPro && tagContainerLayout.getTags().size() >= 3) {
                    createDialog("You have reached the maximum number of keywords for pro users. Watch a video to add another one?", "Keyword Limit");
                } else {
                    // Spaces are removed before storing. The length checks above used the text as
                    // typed, but the field's watcher already strips spaces, so the two usually
                    // match.
                    val = val.replace(" ", "");
                    // Tags are stored upper-cased, so "ebay" and "EBAY" count as the same keyword
                    // in the duplicate check.
                    tagContainerLayout.addTag(val.toUpperCase());
                    keywordInput.setText("");
                }
            }
        } else {
            createDialog("Keyword cannot be empty.", "Keyword Error");
        }
    }

    /**
     * Toggles the Hot section. It shows the downward icon while the section is visible and the
     * forward icon while it is hidden, and flips isHotCollapsed to match.
     */
    public void collapseHot(View v) {
        if (isHotCollapsed) {
            hotSection.setVisibility(View.VISIBLE);
            hotCollapseButton.setImageResource(R.drawable.downward);
            isHotCollapsed = false;
        } else {
            hotSection.setVisibility(View.GONE);
            hotCollapseButton.setImageResource(R.drawable.forward);
            isHotCollapsed = true;
        }
    }

    /**
     * Same toggle as collapseHot, for the Live section and its flag.
     */
    public void collapseLive(View v) {
        if (isLiveCollapsed) {
            liveSection.setVisibility(View.VISIBLE);
            liveCollapseButton.setImageResource(R.drawable.downward);
            isLiveCollapsed = false;
        } else {
            liveSection.setVisibility(View.GONE);
            liveCollapseButton.setImageResource(R.drawable.forward);
            isLiveCollapsed = true;
        }
    }

    /**
     * Same toggle as collapseHot, for the keyword section and its flag.
     */
    public void collapseKeyword(View v) {
        if (isKeywordCollapsed) {
            keywordSection.setVisibility(View.VISIBLE);
            keywordCollapseButton.setImageResource(R.drawable.downward);
            isKeywordCollapsed = false;
        } else {
            keywordSection.setVisibility(View.GONE);
            keywordCollapseButton.setImageResource(R.drawable.forward);
            isKeywordCollapsed = true;
        }
    }

    /**
     * Shows a modal dialog with a Continue button that only closes it. The Yes button is added
     * only when message contains "video" (case-sensitive), and tapping it calls launchVideoAds.
     * Example: "Keyword already exists." gets Continue only, while the keyword limit message gets
     * both buttons.
     */
    private void createDialog(String message, String title) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(message).setTitle(title);
        b.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        if (message.contains("video")) {
            b.setNeutralButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    launchVideoAds();
                }
            });
        }
        b.create().show();
    }

    /**
     * Uses createDialog for the explanation. The text has no "video" in it, so only Continue is
     * offered.
     */
    public void learnMoreButton(View v) {
        createDialog("There are two types of push notification that Aussie Bargain provides. \n\nCategory Notifications, in which you select the categories in Hot and New, for which you wish to be notified whenever a new deal is posted. \n\nKeyword Notification, where you get alerts for deals with specific keyword in the deal title. For now, only singular keywords are accepted. Eg: 'Amazon' or 'eBay'. So if you wish to be notifed for any deals for Amazon Prime, it will have to be 'Amazon' and 'Prime'. Keywords must be more than 1 character and to avoid confusion, they will all be capitalized. \n\nYou can of course combine and use both :)", "Notification Info");
    }

    /**
     * Binds the 42 switch fields from the layout. It must run before GetSub delivers its result,
     * because turnSwitchesOn and registerListener call methods on these fields.
     */
    private void initializeButton() {
        hot_all = findViewById(R.id.hot_All);
        hot_auto = findViewById(R.id.hot_Auto);
        hot_book = findViewById(R.id.hot_Book);
        hot_computing = findViewById(R.id.hot_Computing);
        hot_dining = findViewById(R.id.hot_Dining);
        hot_education = findViewById(R.id.hot_Education);
        hot_electrical = findViewById(R.id.hot_Electrical);
        hot_entertainment = findViewById(R.id.hot_Entertainment);
        hot_fashion = findViewById(R.id.hot_Fashion);
        hot_financial = findViewById(R.id.hot_Financial);
        hot_gaming = findViewById(R.id.hot_Gaming);
        hot_groceries = findViewById(R.id.hot_Groceries);
        hot_health = findViewById(R.id.hot_Health);
        hot_home = findViewById(R.id.hot_Home);
        hot_internet = findViewById(R.id.hot_Internet);
        hot_mobile = findViewById(R.id.hot_Mobile);
        hot_pet = findViewById(R.id.hot_Pet);
        hot_sport = findViewById(R.id.hot_Sport);
        hot_toy = findViewById(R.id.hot_Toy);
        hot_travel = findViewById(R.id.hot_Travel);
        hot_other = findViewById(R.id.hot_Other);

        live_all = findViewById(R.id.live_All);
        live_auto = findViewById(R.id.live_Auto);
        live_book = findViewById(R.id.live_Book);
        live_computing = findViewById(R.id.live_Computing);
        live_dining = findViewById(R.id.live_Dining);
        live_education = findViewById(R.id.live_Education);
        live_electrical = findViewById(R.id.live_Electrical);
        live_entertainment = findViewById(R.id.live_Entertainment);
        live_fashion = findViewById(R.id.live_Fashion);
        live_financial = findViewById(R.id.live_Financial);
        live_gaming = findViewById(R.id.live_Gaming);
        live_groceries = findViewById(R.id.live_Groceries);
        live_health = findViewById(R.id.live_Health);
        live_home = findViewById(R.id.live_Home);
        live_internet = findViewById(R.id.live_Internet);
        live_mobile = findViewById(R.id.live_Mobile);
        live_pet = findViewById(R.id.live_Pet);
        live_sport = findViewById(R.id.live_Sport);
        live_toy = findViewById(R.id.live_Toy);
        live_travel = findViewById(R.id.live_Travel);
        live_other = findViewById(R.id.live_Other);
    }

    /**
     * Starts the background fetch of the saved subscription. Its result arrives in turnSwitchesOn
     * on the main thread through GetSub.onPostExecute.
     */
    private void getTagsSelected() {
        new GetSub().execute();
    }



    /**
     * Applies a fetched subscription. Progress is hidden and the buttons enabled first, whatever
     * the result. A null object means nothing saved, so the switches keep their layout state and
     * only the "all" listeners are attached. Otherwise "topics" fills the tags and "channels" sets
     * the switches.
     */
    private void turnSwitchesOn(JSONObject jsonObject) {
        progressBar.setVisibility(View.GONE);
        toggleUserInputs(true);
        if (jsonObject == null) {
            registerListener();
            return;
        }
        try {
            // optJSONArray gives null for a missing key. With no topics, or an empty array, the
            // tag container keeps whatever it held.
            JSONArray topics = jsonObject.optJSONArray("topics");
            if (topics != null && topics.length() > 0) {
                ArrayList<String> keywordList = new ArrayList<>();
                for (int j = 0; j < topics.length(); j++) {
                    keywordList.add(topics.getString(j));
                }
                tagContainerLayout.setTags(keywordList);
            }
            // getJSONObject throws when "channels" is absent. The catch below only prints it, so
            // the switches stay as laid out and registerListener is not reached in that case.
            JSONObject channels = jsonObject.getJSONObject("channels");
            boolean hot_allBool = channels.optBoolean("OZ-HOT-ALL");
            boolean live_allBool = channels.optBoolean("OZ-LIVE-ALL");

            // This is called from onPostExecute on the main thread, where runOnUiThread runs the
            // block at once. So these blocks run in the order written, before toggleAllSwitches
            // queues its own block.
            if (hot_allBool) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is removed before setChecked, so checking the switch from
                        // code does not fire registerListener's handler. registerListener
                        // reattaches it afterwards.
                        hot_all.setOnCheckedChangeListener(null);
                        hot_all.setChecked(true);
                        toggleAllHot(true, false);
                        registerListener();
                    }
                });
            }

            if (live_allBool) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        live_all.setOnCheckedChangeListener(null);
                        live_all.setChecked(true);
                        toggleAllLive(true, false);
                        registerListener();
                    }
                });
            }

            // Always runs, whether or not either "all" flag was set. It detaches both "all"
            // listeners, applies every channel flag, then attaches the listeners again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hot_all.setOnCheckedChangeListener(null);
                    live_all.setOnCheckedChangeListener(null);
                    toggleAllSwitches(channels);
                    registerListener();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * checked is the state for every Hot category and clickable whether they accept taps. Switches
     * that cannot be tapped are dimmed to half opacity so the locked state is visible. The Hot
     * "all" switch itself is not changed here.
     */
    private void toggleAllHot(boolean checked, boolean clickable) {
        hot_auto.setChecked(checked);
        hot_book.setChecked(checked);
        hot_computing.setChecked(checked);
        hot_dining.setChecked(checked);
        hot_education.setChecked(checked);
        hot_electrical.setChecked(checked);
        hot_entertainment.setChecked(checked);
        hot_fashion.setChecked(checked);
        hot_financial.setChecked(checked);
        hot_gaming.setChecked(checked);
        hot_groceries.setChecked(checked);
        hot_health.setChecked(checked);
        hot_home.setChecked(checked);
        hot_internet.setChecked(checked);
        hot_mobile.setChecked(checked);
        hot_pet.setChecked(checked);
        hot_sport.setChecked(checked);
        hot_toy.setChecked(checked);
        hot_travel.setChecked(checked);
        hot_other.setChecked(checked);

        // With clickable false the categories are locked while "all" is on, so a single category
        // cannot be unticked under it. Unlocking restores taps.
        hot_auto.setClickable(clickable);
        hot_book.setClickable(clickable);
        hot_computing.setClickable(clickable);
        hot_dining.setClickable(clickable);
        hot_education.setClickable(clickable);
        hot_electrical.setClickable(clickable);
        hot_entertainment.setClickable(clickable);
        hot_fashion.setClickable(clickable);
        hot_financial.setClickable(clickable);
        hot_gaming.setClickable(clickable);
        hot_groceries.setClickable(clickable);
        hot_health.setClickable(clickable);
        hot_home.setClickable(clickable);
        hot_internet.setClickable(clickable);
        hot_mobile.setClickable(clickable);
        hot_pet.setClickable(clickable);
        hot_sport.setClickable(clickable);
        hot_toy.setClickable(clickable);
        hot_travel.setClickable(clickable);
        hot_other.setClickable(clickable);

        if (!clickable) {
            hot_auto.setAlpha(0.5f);
            hot_book.setAlpha(0.5f);
            hot_computing.setAlpha(0.5f);
            hot_dining.setAlpha(0.5f);
            hot_education.setAlpha(0.5f);
            hot_electrical.setAlpha(0.5f);
            hot_entertainment.setAlpha(0.5f);
            hot_fashion.setAlpha(0.5f);
            hot_financial.setAlpha(0.5f);
            hot_gaming.setAlpha(0.5f);
            hot_groceries.setAlpha(0.5f);
            hot_health.setAlpha(0.5f);
            hot_home.setAlpha(0.5f);
            hot_internet.setAlpha(0.5f);
            hot_mobile.setAlpha(0.5f);
            hot_pet.setAlpha(0.5f);
            hot_sport.setAlpha(0.5f);
            hot_toy.setAlpha(0.5f);
            hot_travel.setAlpha(0.5f);
            hot_other.setAlpha(0.5f);
        } else {
            hot_auto.setAlpha(1f);
            hot_book.setAlpha(1f);
            hot_computing.setAlpha(1f);
            hot_dining.setAlpha(1f);
            hot_education.setAlpha(1f);
            hot_electrical.setAlpha(1f);
            hot_entertainment.setAlpha(1f);
            hot_fashion.setAlpha(1f);
            hot_financial.setAlpha(1f);
            hot_gaming.setAlpha(1f);
            hot_groceries.setAlpha(1f);
            hot_health.setAlpha(1f);
            hot_home.setAlpha(1f);
            hot_internet.setAlpha(1f);
            hot_mobile.setAlpha(1f);
            hot_pet.setAlpha(1f);
            hot_sport.setAlpha(1f);
            hot_toy.setAlpha(1f);
            hot_travel.setAlpha(1f);
            hot_other.setAlpha(1f);
        }
    }

    /**
     * Same contract as toggleAllHot, for the Live section: checked is the state and clickable
     * whether the categories accept taps.
     */
    private void toggleAllLive(boolean checked, boolean clickable) {
        live_auto.setChecked(checked);
        live_book.setChecked(checked);
        live_computing.setChecked(checked);
        live_dining.setChecked(checked);
        live_education.setChecked(checked);
        live_electrical.setChecked(checked);
        live_entertainment.setChecked(checked);
        live_fashion.setChecked(checked);
        live_financial.setChecked(checked);
        live_gaming.setChecked(checked);
        live_groceries.setChecked(checked);
        live_health.setChecked(checked);
        live_home.setChecked(checked);
        live_internet.setChecked(checked);
        live_mobile.setChecked(checked);
        live_pet.setChecked(checked);
        live_sport.setChecked(checked);
        live_toy.setChecked(checked);
        live_travel.setChecked(checked);
        live_other.setChecked(checked);

        live_auto.setClickable(clickable);
        live_book.setClickable(clickable);
        live_computing.setClickable(clickable);
        live_dining.setClickable(clickable);
        live_education.setClickable(clickable);
        live_electrical.setClickable(clickable);
        live_entertainment.setClickable(clickable);
        live_fashion.setClickable(clickable);
        live_financial.setClickable(clickable);
        live_gaming.setClickable(clickable);
        live_groceries.setClickable(clickable);
        live_health.setClickable(clickable);
        live_home.setClickable(clickable);
        live_internet.setClickable(clickable);
        live_mobile.setClickable(clickable);
        live_pet.setClickable(clickable);
        live_sport.setClickable(clickable);
        live_toy.setClickable(clickable);
        live_travel.setClickable(clickable);
        live_other.setClickable(clickable);

        if (!clickable) {
            live_auto.setAlpha(0.5f);
            live_book.setAlpha(0.5f);
            live_computing.setAlpha(0.5f);
            live_dining.setAlpha(0.5f);
            live_education.setAlpha(0.5f);
            live_electrical.setAlpha(0.5f);
            live_entertainment.setAlpha(0.5f);
            live_fashion.setAlpha(0.5f);
            live_financial.setAlpha(0.5f);
            live_gaming.setAlpha(0.5f);
            live_groceries.setAlpha(0.5f);
            live_health.setAlpha(0.5f);
            live_home.setAlpha(0.5f);
            live_internet.setAlpha(0.5f);
            live_mobile.setAlpha(0.5f);
            live_pet.setAlpha(0.5f);
            live_sport.setAlpha(0.5f);
            live_toy.setAlpha(0.5f);
            live_travel.setAlpha(0.5f);
            live_other.setAlpha(0.5f);
        } else {
            live_all.setAlpha(1f);
            live_auto.setAlpha(1f);
            live_book.setAlpha(1f);
            live_computing.setAlpha(1f);
            live_dining.setAlpha(1f);
            live_education.setAlpha(1f);
            live_electrical.setAlpha(1f);
            live_entertainment.setAlpha(1f);
            live_fashion.setAlpha(1f);
            live_financial.setAlpha(1f);
            live_gaming.setAlpha(1f);
            live_groceries.setAlpha(1f);
            live_health.setAlpha(1f);
            live_home.setAlpha(1f);
            live_internet.setAlpha(1f);
            live_mobile.setAlpha(1f);
            live_pet.setAlpha(1f);
            live_sport.setAlpha(1f);
            live_toy.setAlpha(1f);
            live_travel.setAlpha(1f);
            live_other.setAlpha(1f);
        }
    }

    /**
     * jsonObject here is the "channels" object, not the whole response. optBoolean gives false for
     * a missing key. Switches are only ever set on, never off, so anything already checked stays
     * checked. An "all" flag also locks its 20 categories through toggleAllHot or toggleAllLive.
     */
    private void toggleAllSwitches(final JSONObject jsonObject) {
        try {
            // From turnSwitchesOn this already runs on the main thread. The extra runOnUiThread
            // queues the block to run after the caller's block returns, so registerListener in the
            // caller runs before these setChecked calls.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (jsonObject.optBoolean("OZ-HOT-ALL")) {
                        hot_all.setChecked(true);
                        toggleAllHot(true, false);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-ALL")) {
                        live_all.setChecked(true);
                        toggleAllLive(true, false);
                    }

                    // The category keys are read even when the matching "all" flag was true.
                    // prepareJsonObject saves false for every category whenever "all" is checked,
                    // so in that case these checks find nothing to set.
                    if (jsonObject.optBoolean("OZ-HOT-AUTOMOTIVE")) {
                        hot_auto.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-BOOKS")) {
                        hot_book.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-COMPUTING")) {
                        hot_computing.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-DINING")) {
                        hot_dining.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-EDUCATION")) {
                        hot_education.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-ELECTRICAL")) {
                        hot_electrical.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-ENTERTAINMENT")) {
                        hot_entertainment.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-FASHION")) {
                        hot_fashion.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-FINANCIAL")) {
                        hot_financial.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-GAMING")) {
                        hot_gaming.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-GROCERIES")) {
                        hot_groceries.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-HEALTH")) {
                        hot_health.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-HOME")) {
                        hot_home.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-INTERNET")) {
                        hot_internet.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-MOBILE")) {
                        hot_mobile.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-PET")) {
                        hot_pet.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-SPORT")) {
                        hot_sport.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-TOY")) {
                        hot_toy.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-TRAVEL")) {
                        hot_travel.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-HOT-OTHER")) {
                        hot_other.setChecked(true);
                    }


                    if (jsonObject.optBoolean("OZ-LIVE-AUTOMOTIVE")) {
                        live_auto.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-BOOKS")) {
                        live_book.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-COMPUTING")) {
                        live_computing.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-DINING")) {
                        live_dining.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-EDUCATION")) {
                        live_education.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-ELECTRICAL")) {
                        live_electrical.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-ENTERTAINMENT")) {
                        live_entertainment.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-FASHION")) {
                        live_fashion.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-FINANCIAL")) {
                        live_financial.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-GAMING")) {
                        live_gaming.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-GROCERIES")) {
                        live_groceries.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-HEALTH")) {
                        live_health.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-HOME")) {
                        live_home.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-INTERNET")) {
                        live_internet.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-MOBILE")) {
                        live_mobile.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-PET")) {
                        live_pet.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-SPORT")) {
                        live_sport.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-TOY")) {
                        live_toy.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-TRAVEL")) {
                        live_travel.setChecked(true);
                    }
                    if (jsonObject.optBoolean("OZ-LIVE-OTHER")) {
                        live_other.setChecked(true);
                    }


                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the handlers for both "all" switches. Checking one checks and locks its 20
     * categories, and unchecking one clears and unlocks them. setOnCheckedChangeListener replaces
     * any earlier listener, so the repeated calls from turnSwitchesOn leave one handler per
     * switch.
     */
    private void registerListener() {
        hot_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The switch is already checked, and CompoundButton only calls its
                                // listener when the state changes, so this setChecked does not
                                // fire the handler again.
                                hot_all.setChecked(true);
                                toggleAllHot(true, false);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // As in the checked branch, the switch already holds this state,
                                // so this call causes no further callback. Clearing the categories
                                // also wipes any that were ticked before "all" was turned on.
                                hot_all.setChecked(false);
                                toggleAllHot(false, true);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        live_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                live_all.setChecked(true);
                                toggleAllLive(true, false);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                live_all.setChecked(false);
                                toggleAllLive(false, true);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds the save payload from the current screen: id, token, channels, topics, device, pro
     * and version. Any exception returns null, which saveButtonpressed turns into an "Unable to
     * save" snackbar.
     */
    private JSONObject prepareJsonObject(String token) {
        JSONObject jsonObject = new JSONObject();
        try {
            boolean isPro = sharedPreferences.getBoolean("skippedTutorial", false);
            // The same fcm-id key as GetSub. It is created once as a random UUID and stored, so
            // the fetch and every later save name the same record.
            String id = sharedPreferences.getString("fcm-id", "");
            if (id.equalsIgnoreCase("")) {
                id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("fcm-id", id);
                editor.apply();
            }
            jsonObject.put("id", id);
            jsonObject.put("token", token);
            // OZ-ALL and OZ-ANDROID are set true on every save, next to the 21 Hot and 21 Live
            // keys, for 44 channel entries in total.
            HashMap map = new HashMap<String, Boolean>();
            map.put("OZ-ALL", true);
            map.put("OZ-ANDROID", true);

            // When "all" is on, only OZ-HOT-ALL is true and every category is sent as false.
            // Example: hot_all off with Books and Toy ticked gives OZ-HOT-ALL false, OZ-HOT-BOOKS
            // true, OZ-HOT-TOY true, and the other 18 categories false.
            if (hot_all.isChecked()) {
                map.put("OZ-HOT-ALL", true);
                map.put("OZ-HOT-AUTOMOTIVE", false);
                map.put("OZ-HOT-BOOKS", false);
                map.put("OZ-HOT-COMPUTING", false);
                map.put("OZ-HOT-DINING", false);
                map.put("OZ-HOT-EDUCATION", false);
                map.put("OZ-HOT-ELECTRICAL", false);
                map.put("OZ-HOT-ENTERTAINMENT", false);
                map.put("OZ-HOT-FASHION", false);
                map.put("OZ-HOT-FINANCIAL", false);
                map.put("OZ-HOT-GAMING", false);
                map.put("OZ-HOT-GROCERIES", false);
                map.put("OZ-HOT-HEALTH", false);
                map.put("OZ-HOT-HOME", false);
                map.put("OZ-HOT-INTERNET", false);
                map.put("OZ-HOT-MOBILE", false);
                map.put("OZ-HOT-OTHER", false);
                map.put("OZ-HOT-PET", false);
                map.put("OZ-HOT-SPORT", false);
                map.put("OZ-HOT-TOY", false);
                map.put("OZ-HOT-TRAVEL", false);
            } else {
                map.put("OZ-HOT-ALL", false);
                if (hot_auto.isChecked()) {
                    map.put("OZ-HOT-AUTOMOTIVE", true);
                } else {
                    map.put("OZ-HOT-AUTOMOTIVE", false);
                }
                if (hot_book.isChecked()) {
                    map.put("OZ-HOT-BOOKS", true);
                } else {
                    map.put("OZ-HOT-BOOKS", false);
                }
                if (hot_computing.isChecked()) {
                    map.put("OZ-HOT-COMPUTING", true);
                } else {
                    map.put("OZ-HOT-COMPUTING", false);
                }
                if (hot_dining.isChecked()) {
                    map.put("OZ-HOT-DINING", true);
                } else {
                    map.put("OZ-HOT-DINING", false);
                }
                if (hot_education.isChecked()) {
                    map.put("OZ-HOT-EDUCATION", true);
                } else {
                    map.put("OZ-HOT-EDUCATION", false);
                }
                if (hot_electrical.isChecked()) {
                    map.put("OZ-HOT-ELECTRICAL", true);
                } else {
                    map.put("OZ-HOT-ELECTRICAL", false);
                }
                if (hot_entertainment.isChecked()) {
                    map.put("OZ-HOT-ENTERTAINMENT", true);
                } else {
                    map.put("OZ-HOT-ENTERTAINMENT", false);
                }
                if (hot_fashion.isChecked()) {
                    map.put("OZ-HOT-FASHION", true);
                } else {
                    map.put("OZ-HOT-FASHION", false);
                }
                if (hot_financial.isChecked()) {
                    map.put("OZ-HOT-FINANCIAL", true);
                } else {
                    map.put("OZ-HOT-FINANCIAL", false);
                }
                if (hot_gaming.isChecked()) {
                    map.put("OZ-HOT-GAMING", true);
                } else {
                    map.put("OZ-HOT-GAMING", false);
                }
                if (hot_groceries.isChecked()) {
                    map.put("OZ-HOT-GROCERIES", true);
                } else {
                    map.put("OZ-HOT-GROCERIES", false);
                }
                if (hot_health.isChecked()) {
                    map.put("OZ-HOT-HEALTH", true);
                } else {
                    map.put("OZ-HOT-HEALTH", false);
                }
                if (hot_home.isChecked()) {
                    map.put("OZ-HOT-HOME", true);
                } else {
                    map.put("OZ-HOT-HOME", false);
                }
                if (hot_internet.isChecked()) {
                    map.put("OZ-HOT-INTERNET", true);
                } else {
                    map.put("OZ-HOT-INTERNET", false);
                }
                if (hot_mobile.isChecked()) {
                    map.put("OZ-HOT-MOBILE", true);
                } else {
                    map.put("OZ-HOT-MOBILE", false);
                }
                if (hot_pet.isChecked()) {
                    map.put("OZ-HOT-PET", true);
                } else {
                    map.put("OZ-HOT-PET", false);
                }
                if (hot_sport.isChecked()) {
                    map.put("OZ-HOT-SPORT", true);
                } else {
                    map.put("OZ-HOT-SPORT", false);
                }
                if (hot_toy.isChecked()) {
                    map.put("OZ-HOT-TOY", true);
                } else {
                    map.put("OZ-HOT-TOY", false);
                }
                if (hot_travel.isChecked()) {
                    map.put("OZ-HOT-TRAVEL", true);
                } else {
                    map.put("OZ-HOT-TRAVEL", false);
                }
                if (hot_other.isChecked()) {
                    map.put("OZ-HOT-OTHER", true);
                } else {
                    map.put("OZ-HOT-OTHER", false);
                }
            }


            // Same rule for Live: with live_all checked only OZ-LIVE-ALL is true, otherwise each
            // category key copies its switch.
            if (live_all.isChecked()) {
                map.put("OZ-LIVE-ALL", true);
                map.put("OZ-LIVE-AUTOMOTIVE", false);
                map.put("OZ-LIVE-BOOKS", false);
                map.put("OZ-LIVE-COMPUTING", false);
                map.put("OZ-LIVE-DINING", false);
                map.put("OZ-LIVE-EDUCATION", false);
                map.put("OZ-LIVE-ELECTRICAL", false);
                map.put("OZ-LIVE-ENTERTAINMENT", false);
                map.put("OZ-LIVE-FASHION", false);
                map.put("OZ-LIVE-FINANCIAL", false);
                map.put("OZ-LIVE-GAMING", false);
                map.put("OZ-LIVE-GROCERIES", false);
                map.put("OZ-LIVE-HEALTH", false);
                map.put("OZ-LIVE-HOME", false);
                map.put("OZ-LIVE-INTERNET", false);
                map.put("OZ-LIVE-MOBILE", false);
                map.put("OZ-LIVE-OTHER", false);
                map.put("OZ-LIVE-PET", false);
                map.put("OZ-LIVE-SPORT", false);
                map.put("OZ-LIVE-TOY", false);
                map.put("OZ-LIVE-TRAVEL", false);
            } else {
                map.put("OZ-LIVE-ALL", false);
                if (live_auto.isChecked()) {
                    map.put("OZ-LIVE-AUTOMOTIVE", true);
                } else {
                    map.put("OZ-LIVE-AUTOMOTIVE", false);
                }
                if (live_book.isChecked()) {
                    map.put("OZ-LIVE-BOOKS", true);
                } else {
                    map.put("OZ-LIVE-BOOKS", false);
                }
                if (live_computing.isChecked()) {
                    map.put("OZ-LIVE-COMPUTING", true);
                } else {
                    map.put("OZ-LIVE-COMPUTING", false);
                }
                if (live_dining.isChecked()) {
                    map.put("OZ-LIVE-DINING", true);
                } else {
                    map.put("OZ-LIVE-DINING", false);
                }
                if (live_education.isChecked()) {
                    map.put("OZ-LIVE-EDUCATION", true);
                } else {
                    map.put("OZ-LIVE-EDUCATION", false);
                }
                if (live_electrical.isChecked()) {
                    map.put("OZ-LIVE-ELECTRICAL", true);
                } else {
                    map.put("OZ-LIVE-ELECTRICAL", false);
                }
                if (live_entertainment.isChecked()) {
                    map.put("OZ-LIVE-ENTERTAINMENT", true);
                } else {
                    map.put("OZ-LIVE-ENTERTAINMENT", false);
                }
                if (live_fashion.isChecked()) {
                    map.put("OZ-LIVE-FASHION", true);
                } else {
                    map.put("OZ-LIVE-FASHION", false);
                }
                if (live_financial.isChecked()) {
                    map.put("OZ-LIVE-FINANCIAL", true);
                } else {
                    map.put("OZ-LIVE-FINANCIAL", false);
                }
                if (live_gaming.isChecked()) {
                    map.put("OZ-LIVE-GAMING", true);
                } else {
                    map.put("OZ-LIVE-GAMING", false);
                }
                if (live_groceries.isChecked()) {
                    map.put("OZ-LIVE-GROCERIES", true);
                } else {
                    map.put("OZ-LIVE-GROCERIES", false);
                }
                if (live_health.isChecked()) {
                    map.put("OZ-LIVE-HEALTH", true);
                } else {
                    map.put("OZ-LIVE-HEALTH", false);
                }
                if (live_home.isChecked()) {
                    map.put("OZ-LIVE-HOME", true);
                } else {
                    map.put("OZ-LIVE-HOME", false);
                }
                if (live_internet.isChecked()) {
                    map.put("OZ-LIVE-INTERNET", true);
                } else {
                    map.put("OZ-LIVE-INTERNET", false);
                }
                if (live_mobile.isChecked()) {
                    map.put("OZ-LIVE-MOBILE", true);
                } else {
                    map.put("OZ-LIVE-MOBILE", false);
                }
                if (live_pet.isChecked()) {
                    map.put("OZ-LIVE-PET", true);
                } else {
                    map.put("OZ-LIVE-PET", false);
                }
                if (live_sport.isChecked()) {
                    map.put("OZ-LIVE-SPORT", true);
                } else {
                    map.put("OZ-LIVE-SPORT", false);
                }
                if (live_toy.isChecked()) {
                    map.put("OZ-LIVE-TOY", true);
                } else {
                    map.put("OZ-LIVE-TOY", false);
                }
                if (live_travel.isChecked()) {
                    map.put("OZ-LIVE-TRAVEL", true);
                } else {
                    map.put("OZ-LIVE-TRAVEL", false);
                }
                if (live_other.isChecked()) {
                    map.put("OZ-LIVE-OTHER", true);
                } else {
                    map.put("OZ-LIVE-OTHER", false);
                }
            }


            // The raw HashMap becomes the "channels" object that turnSwitchesOn later reads back
            // through getJSONObject("channels").
            jsonObject.put("channels", new JSONObject(map));
            jsonObject.put("topics", prepareTopic());
            jsonObject.put("device", getDeviceName());
            jsonObject.put("pro", isPro);
            jsonObject.put("version", getVersion());

            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the tags in their display order. With no tags it returns an empty array, never null,
     * so "topics" is always present in the payload.
     */
    private JSONArray prepareTopic() {
        JSONArray list = new JSONArray();
        if (tagContainerLayout.getTags().size() > 0) {
            for (int a = 0; a < tagContainerLayout.getTags().size(); a++) {
                list.put(tagContainerLayout.getTags().get(a));
            }
        }
        return list;
    }

    /**
     * Getting the token is asynchronous, so all work happens in the completion callback. A failed
     * token lookup or a null payload shows a snackbar and sends nothing. Otherwise progress is
     * shown, the buttons are disabled, and an indefinite "Updating" snackbar stays up until
     * onSaveComplete shows its own.
     */
    public void saveButtonpressed(View v) throws JSONException {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.d("AB-FB", "getInstanceId failed", task.getException());
                    Snackbar.make(findViewById(R.id.notificationSaveButton), "Service temporarily down. Please try in again in 1 minute", Snackbar.LENGTH_LONG).show();
                    return;
                }
                String token = task.getResult().getToken();
                try {
                    JSONObject jsonObject = prepareJsonObject(token);
                    if (jsonObject == null) {
                        Snackbar.make(findViewById(R.id.notificationSaveButton), "Unable to save. Please try in again", Snackbar.LENGTH_LONG).show();
                        return;
                    }
                    progressBar.setVisibility(View.VISIBLE);
                    // Disabling the save button here means a second tap cannot start another
                    // PostSub while this one is running.
                    toggleUserInputs(false);
                    Snackbar.make(findViewById(R.id.notificationSaveButton), "Updating ... please wait for confirmation.", Snackbar.LENGTH_INDEFINITE).show();
                    new PostSub().execute(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only HTTP 200 counts as success. Any other code, including the -1 used for a request that
     * threw, shows the failure message. Continue opens createAlert, and Try again saves again.
     */
    private void onSaveComplete(int responseCode) {
        progressBar.setVisibility(View.GONE);
        toggleUserInputs(true);
        if (responseCode == 200) {
            Snackbar.make(findViewById(R.id.notificationSaveButton), "Successfully updated notification.", Snackbar.LENGTH_INDEFINITE).setAction("Continue", new snackBarListener()).show();
        } else {
            Snackbar.make(findViewById(R.id.notificationSaveButton), "Failed to update notification.", Snackbar.LENGTH_INDEFINITE).setAction("Try again", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The buttons were re-enabled above, so the simulated click runs
                    // saveButtonpressed again: a new token, a payload built from the current
                    // switches, and a new post.
                    findViewById(R.id.notificationSaveButton).performClick();
                }
            }).show();
        }
    }

    /**
     * Avoids repeating the maker name. Example: manufacturer "Brand" with model "Brand P5" gives
     * "Brand P5", and with model "P5" gives "Brand P5". startsWith is case-sensitive, so "brand
     * P5" would become "Brand brand P5".
     */
    private String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return model;
            } else {
                return manufacturer + " " + model;
            }
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * Prefixes the installed versionName with "v". Example: "2.3" gives "v2.3". If the package
     * lookup throws, "Unknown" is sent instead.
     */
    private String getVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            return MessageFormat.format("v{0}", version);
        } catch (Exception e) {
            return "Unknown";
        }

    }

    /**
     * Only the cross on a tag does anything: it removes that tag, which also lowers the count
     * addKeyword checks against the limit.
     */
    class TagListener implements TagView.OnTagClickListener {

        @Override
        public void onTagCrossClick(int position) {
            tagContainerLayout.removeTag(position);
        }

        @Override
        public void onSelectedTagDrag(int position, String text) {

        }

        @Override
        public void onTagClick(int position, String text) {

        }

        @Override
        public void onTagLongClick(int position, String text) {

        }
    }

    /**
     * The success snackbar's action, which opens the confirmation dialog.
     */
    public class snackBarListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            createAlert();
        }
    }

    /**
     * The toolbar's up arrow behaves the same as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Shown after a successful save. Continue closes the screen. Learn More opens a web page in
     * the browser and also closes the screen.
     */
    private void createAlert() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage("Please note that it may take up to 1 hour for subscriptions to be updated. Some notifications might not appear because of Battery Optimization. Click to learn more.").setTitle("Notification Set");
        b.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        b.setNeutralButton("Learn More", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://deals.example/redir/oz-android-doze.html"));
                startActivity(browserIntent);
                finish();
            }
        });
        b.create().show();
    }


    /**
     * Looks up the saved subscription by appending the device id to the query. A body of "N/A"
     * (any case) means no record and yields null, and so does any exception, from the connection
     * or from JSON parsing. Otherwise the body is parsed as one JSON object.
     */
    private class GetSub extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            String result;
            String baseURL = "https://deals.example/subget?t=";
            HttpsURLConnection urlConnection = null;
            try {

                // Same id rule as prepareJsonObject. On a first run this creates and stores the id
                // before the lookup, so the later save uses the id that was just queried.
                String id = sharedPreferences.getString("fcm-id", "");
                if (id.equalsIgnoreCase("")) {
                    id = UUID.randomUUID().toString();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("fcm-id", id);
                    editor.apply();
                }
                baseURL += id;
                URL url = new URL(baseURL);
                // The connection is wrapped by Firebase Performance so the request is measured. It
                // is cast to HttpsURLConnection, so baseURL must stay an https address.
                urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                result = convertStreamToString(urlConnection.getInputStream());
                if ("N/A".equalsIgnoreCase(result)) {
                    return null;
                } else {
                    return new JSONObject(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        /**
         * Runs on the main thread once the fetch ends, so turnSwitchesOn can touch views directly.
         * A null result takes its no-saved-state branch.
         */
        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (jsonObject == null) {
                turnSwitchesOn(null);
            }
            turnSwitchesOn(jsonObject);
        }

        /**
         * Reads 1024-byte chunks until read returns -1. An IOException stops the loop and returns
         * what was read so far. toString decodes with the platform default charset.
         */
        private String convertStreamToString(InputStream is) {
            ByteArrayOutputStream oas = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while (true) {
                try {
                    if ((bytesRead = is.read(buffer)) == -1) break;
                    oas.write(buffer, 0, bytesRead);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }

            return oas.toString();
        }
    }

    /**
     * Posts the payload as a UTF-8 JSON body and returns the HTTP status code. Any exception makes
     * it return null, which onPostExecute reports as -1.
     */
    private class PostSub extends AsyncTask<JSONObject, Void, Integer> {
        @Override
        protected Integer doInBackground(JSONObject... params) {
            String baseURL = "https://deals.example/subsave";
            HttpsURLConnection urlConnection = null;
            try {
                JSONObject postData = params[0];
                URL url = new URL(baseURL);
                urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setRequestProperty("Accept", "application/json");

                // setDoOutput must be set before getOutputStream for the connection to send a
                // request body. The stream is closed before the response code is read.
                urlConnection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.write(postData.toString().getBytes(StandardCharsets.UTF_8));
                wr.flush();
                wr.close();

                // getResponseCode returns error codes such as 500 without throwing, so only a
                // request that actually fails reaches the catch and returns null.
                return urlConnection.getResponseCode();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // A failed request yields no code; report it as a failure
            onSaveComplete(responseCode != null ? responseCode : -1);
        }
    }
}

/*
 * Shows the about screen, four settings switches kept in the AussiePrefs preferences, and the pro
 * purchase button. onCreate reads the stored values into the switches before it binds their
 * listeners, then creates the BillingManager with this activity as both provider and product
 * details listener. The purchase button stays disabled until onProductDetailsResponse finds the
 * pro product for a user who is not yet pro. purchasePressed then starts the flow, and the static
 * purListener shows a toast and refreshes the switches when a purchase arrives.
 */
package com.drabelix.aussiebargain.aussiebargain;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.drabelix.aussiebargain.aussiebargain.billing.BillingManager;
import com.drabelix.aussiebargain.aussiebargain.billing.BillingProvider;

import java.util.List;

/**
 * About page, the pro upgrade and the settings that the other screens read.
 */
public class AboutActivity extends BaseActivity implements BillingProvider, ProductDetailsResponseListener {

    /**
     * Called by BillingManager from a worker thread once a purchase has been verified.
     */
    public static PurchasesUpdatedListener purListener;

    /**
     * Each returned product ID is compared with this ignoring case, and a match enables the
     * purchase button.
     */
    private static final String proSKU = "com.aussiebargain.inapp.pro";
    /**
     * HotActivity opens the same file name, so switches written here reach that screen.
     */
    private static final String preferenceFile = "AussiePrefs";

    private BillingManager mBillingManager;
    private SharedPreferences sharedPreferences;
    private Button purchaseButton;
    private Switch darkModeSwitch, hideExpiredSwitch, disableEbaySwitch, disableOzbSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setTitle("About");
        sharedPreferences = getSharedPreferences(preferenceFile, MODE_PRIVATE);

        purchaseButton = findViewById(R.id.purchaseButton);
        // Stays disabled until onProductDetailsResponse enables it.
        purchaseButton.setEnabled(false);
        darkModeSwitch = findViewById(R.id.darkModeSwitch);
        hideExpiredSwitch = findViewById(R.id.hideExpiredSwitch);
        disableEbaySwitch = findViewById(R.id.disableEbaySwitch);
        disableOzbSwitch = findViewById(R.id.disableOzbSwitch);
        // Runs before bindSwitch so that loading the stored states fires no listeners, which would
        // write the values back and, for dark mode, reset the night mode.
        refreshSwitches();
        bindSwitch(darkModeSwitch, "darkMode");
        bindSwitch(hideExpiredSwitch, "hideExpiredSearch");
        bindSwitch(disableEbaySwitch, "disableEbay");
        bindSwitch(disableOzbSwitch, "disableOzb");

        // Static, so it holds the most recently created AboutActivity, and views are touched only
        // inside runOnUiThread.
        purListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> list) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AboutActivity.this, "Pro is now active. Thank you!", Toast.LENGTH_LONG).show();
                        // Re-reads the preferences so the switches and button reflect whatever the
                        // purchase stored.
                        refreshSwitches();
                    }
                });
            }
        };
        // Created last, once purchaseButton is found, because onProductDetailsResponse touches
        // that button.
        mBillingManager = new BillingManager(this, this);
    }

    /**
     * Reads every setting from the preferences. The two pro settings are enabled only for pro.
     */
    private void refreshSwitches() {
        // Pro status is stored under the key skippedTutorial, which HotActivity also reads to skip
        // ads.
        boolean isPro = sharedPreferences.getBoolean("skippedTutorial", false);
        darkModeSwitch.setChecked(sharedPreferences.getBoolean("darkMode", false));
        hideExpiredSwitch.setChecked(sharedPreferences.getBoolean("hideExpiredSearch", false));
        disableEbaySwitch.setChecked(sharedPreferences.getBoolean("disableEbay", false));
        disableOzbSwitch.setChecked(sharedPreferences.getBoolean("disableOzb", false));
        disableEbaySwitch.setEnabled(isPro);
        disableOzbSwitch.setEnabled(isPro);
        // There is no else branch, so a non-pro refresh leaves the button's text and enabled state
        // as they were.
        if (isPro) {
            purchaseButton.setText("Pro Active");
            purchaseButton.setEnabled(false);
        }
    }

    private void bindSwitch(Switch theSwitch, final String key) {
        // The preferences decide the state, so a rebuilt screen (dark mode, rotation) must not
        // restore an older state and write it back.
        theSwitch.setSaveEnabled(false);
        theSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply writes to disk in the background, but the new value is visible at once to
                // other readers of the same preferences.
                sharedPreferences.edit().putBoolean(key, isChecked).apply();
                if ("darkMode".equals(key)) {
                    // Changing the default night mode recreates running AppCompat activities,
                    // which is why saved view state is turned off above.
                    AppCompatDelegate.setDefaultNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                }
            }
        });
    }

    public void purchasePressed(View view) {
        mBillingManager.startPurchaseFlow();
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    /**
     * The purchase flow needs the pro product's details, so the button waits for them.
     */
    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
        if (list == null) {
            return;
        }
        for (ProductDetails details : list) {
            // Users who are already pro are skipped, so the button that refreshSwitches disabled
            // stays off.
            if (proSKU.equalsIgnoreCase(details.getProductId()) && !sharedPreferences.getBoolean("skippedTutorial", false)) {
                // The response may arrive off the main thread, so the button is changed on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        purchaseButton.setEnabled(true);
                    }
                });
            }
        }
    }
}

/*
 * Connects to the Play Billing Library for one in-app product, fetches its details and price,
 * launches its purchase, and checks each purchase against a remote HTTPS endpoint before recording
 * it in preferences. The constructor starts the connection; once setup succeeds it queries product
 * details, caches them in mSkuDetails for startPurchaseFlow and passes the result to the caller's
 * listener. New purchase results arrive in onPurchasesUpdated, and existing purchases come from
 * queryPurchases; both hand each purchase to a PurchaseVerifier running on a new thread. The
 * verifier reads the server reply and either writes the order ID and token to AussiePrefs and
 * acknowledges the purchase, or clears those keys and consumes the token. startPurchaseFlow
 * depends on the details query having finished first.
 */
package com.drabelix.aussiebargain.aussiebargain.billing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.drabelix.aussiebargain.aussiebargain.AboutActivity;
import com.drabelix.aussiebargain.aussiebargain.R;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/**
 * Handler to Billing Library - responsible for setting up a connection, recovering purchases, and making a purchase.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Static list holding only proSKU; every constructor call replaces it, so all instances share
     * the list built last.
     */
    private static List<String> SKUS;
    /**
     * Product ID used for the details query and to pick the matching entry out of the response.
     */
    private static final String proSKU = "com.aussiebargain.inapp.pro";
    /**
     * Built once in the constructor with this object as the purchase listener, so every
     * billing-flow result reaches onPurchasesUpdated.
     */
    private final BillingClient mBillingClient;
    /**
     * Used to launch the billing flow, show dialogs and snackbars, and open preferences from the
     * verifier thread.
     */
    private final Activity mActivity;
    /**
     * Formatted one-time price of proSKU; empty until details arrive, and stays empty when the
     * product has no one-time offer.
     */
    private String price = "";
    private static final String TAG = "AB-BillingManager";
    private static final String preferenceFile = "AussiePrefs";
    /**
     * Stays null until the details callback sees an ID matching proSKU; startPurchaseFlow buys
     * whatever this holds.
     */
    private ProductDetails mSkuDetails = null;
    private  FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Create and initialize BillingManager which talks to BillingLibrary.
     *
     * @param activity     Active Activity context.
     * @param theListener Listener notified with the product details result.
     */
    public BillingManager(Activity activity, final ProductDetailsResponseListener theListener) {
        this.mActivity = activity;
        SKUS = new ArrayList<>();
        SKUS.add(proSKU);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        // enablePendingPurchases lets pending purchases be delivered, but onPurchasesUpdated stops
        // at any purchase not yet PURCHASED.
        mBillingClient = BillingClient.newBuilder(mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // Setup is asynchronous and the details query starts only from this callback, so
        // theListener is called only when setup reports OK or ITEM_ALREADY_OWNED, never for any
        // other setup code.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    querySkuDetailsAsync(theListener);
                }
            }

            // The body is empty, so no reconnection is attempted after the service disconnects.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }


    /**
     * Requests details for proSKU as an in-app product, caches the matching entry, then forwards
     * the untouched result to theListener.
     */
    private void querySkuDetailsAsync(final ProductDetailsResponseListener theListener) {

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(proSKU).setProductType(BillingClient.ProductType.INAPP)
                                        .build()))
                .build();


        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                // Caching happens only for OK with a list, or ITEM_ALREADY_OWNED with a non-null
                // list; any other code goes straight to theListener.
                if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) ||
                        billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    if (list != null) {
                        for (ProductDetails skuDetails : list) {

                            String sku = skuDetails.getProductId();
                            String oPrice = "";
                            // A product without a one-time offer leaves oPrice as an empty string.
                            if(skuDetails.getOneTimePurchaseOfferDetails() != null){
                                oPrice = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            }

                            System.out.println("SKU/Price: " + sku + "/" + oPrice);
                            // The match ignores case, so an ID that differs from proSKU only in
                            // letter case still sets price and mSkuDetails.
                            if (proSKU.equalsIgnoreCase(sku)) {
                                price = oPrice;
                                mSkuDetails = skuDetails;
                            }
                        }
                    }
                }
                // Runs for every response code, success or not, and only after the cache has been
                // updated.
                theListener.onProductDetailsResponse(billingResult, list);
            }
        });



    }

    /**
     * Shows the Play purchase screen for mSkuDetails, which a successful details query must
     * already have set; the outcome arrives later in onPurchasesUpdated, not from this call.
     */
    public void startPurchaseFlow() {

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(mSkuDetails).build()))
                .build();

        mBillingClient.launchBillingFlow(mActivity, billingFlowParams);

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // OK with a list, or ITEM_ALREADY_OWNED, goes to verification; every other response code
        // shows the failure dialog.
        if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) ||
                billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // ITEM_ALREADY_OWNED can come with a null list, and then nothing is verified.
            if (list != null) {
                for (Purchase purchase : list) {
                    int purchaseState = purchase.getPurchaseState();

                    // The return leaves the whole method, so the first purchase not in the
                    // PURCHASED state, such as a pending one, also keeps the purchases after it in
                    // the list from being verified.
                    if (purchaseState !=  Purchase.PurchaseState.PURCHASED) {
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("inAppAttempt", "onPurchasesUpdated");
                    mFirebaseAnalytics.logEvent("a_inAppAttempt", bundle);
                    // The snackbar is shown only when the current activity's layout contains
                    // purchaseButton.
                    if (mActivity.findViewById(R.id.purchaseButton) != null) {
                        Snackbar.make(mActivity.findViewById(R.id.purchaseButton), "Verifying ...", Snackbar.LENGTH_LONG).show();
                    }
                    // Verification does network I/O, so each purchased item gets its own thread;
                    // the result and full list go along so the verifier can acknowledge and
                    // forward them.
                    new Thread(new PurchaseVerifier(purchase.getOrderId(), purchase.getPurchaseToken(), billingResult, list)).start();
                }
            }
        } else {

            // Posting to the main looper keeps dialog creation on the UI thread, whichever thread
            // delivered the result.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setMessage("Purchase Failure, Please Try Again.")
                            .setTitle("Error");
                    //set positive button
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        // No action; the positive button only closes the dialog.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    // Create the AlertDialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });

        }
    }

    /**
     * Restores existing in-app purchases by verifying each one on its own thread through the
     * two-argument constructor. Those purchases get only the preference write, or the clear and
     * consume on rejection; there is no acknowledgement, no forwarding and no snackbar.
     */
    public void queryPurchases() {
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {

                // The response code is not checked; a null or empty list simply does nothing.
                if(purchases != null){
                    if (!purchases.isEmpty()) {
                        for (Purchase purchase : purchases) {
                            new Thread(new PurchaseVerifier(purchase.getOrderId(), purchase.getPurchaseToken())).start();
                        }
                    }
                }
            }

        });

    }

    /**
     * Checks a purchase with the verification server and stores or clears the pro state accordingly.
     */
    private class PurchaseVerifier implements Runnable {

        /**
         * Token and order ID are sent to the server, then stored on approval or used for the
         * consume on rejection.
         */
        String token;
        String id;
        /**
         * Set only by the four-argument constructor; null for restored purchases, which skips
         * acknowledgement, forwarding and the invalid-purchase snackbar.
         */
        List<Purchase> purchases;
        BillingResult responseCode;

        /**
         * Used for results from the billing flow.
         */
        private PurchaseVerifier(String id, String token, BillingResult responseCode, List<Purchase> purchases) {
            this.id = id;
            this.token = token;
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        /**
         * Used by queryPurchases; purchases and responseCode stay null.
         */
        private PurchaseVerifier(String id, String token) {
            this.id = id;
            this.token = token;


        }


        @Override
        public void run() {
            // Declared outside the try so the finally block can disconnect it even when reading
            // fails.
            HttpsURLConnection urlConnection = null;
            try {
                String style = "https://billing.example/smallben?token=";
                // Both values are URL-encoded as UTF-8, so an ID such as A&B becomes A%26B and a
                // space becomes +, which keeps the query string intact.
                String url = style + URLEncoder.encode(token, "UTF-8") + "&id=" + URLEncoder.encode(id, "UTF-8");

                URL theUrl = new URL(url);
                // The connection is wrapped for Firebase Performance monitoring, and the cast
                // holds because the URL uses https.
                urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(theUrl.openConnection());
                // getInputStream throws for an HTTP error status; that lands in the catch and
                // leaves preferences untouched.
                InputStream in = urlConnection.getInputStream();
                InputStreamReader isw = new InputStreamReader(in);
                String output = convertStreamToString(isw);

                // Only a body equal to good, ignoring case, approves the purchase: GOOD passes,
                // but good followed by a newline or any other text counts as a rejection.
                if ("good".equalsIgnoreCase(output)) {

                    // apply writes asynchronously, so the values are visible in memory at once but
                    // may reach disk later.
                    SharedPreferences.Editor editor = mActivity.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE).edit();
                    editor.putString("OriginalOrderID", id);
                    editor.putString("OriginalToken", token);
                    editor.putBoolean("skippedTutorial", true);
                    editor.apply();

                    Purchase purchase = null;
                    // Only the list's first element is examined for acknowledgement and
                    // forwarding, whichever purchase this thread verified.
                    if(purchases != null && purchases.size() > 0){
                         purchase = purchases.get(0);
                    }

                    if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                        // Purchases that are already acknowledged skip the call.
                        if (!purchase.isAcknowledged()) {

                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                    new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            Log.d(TAG, "Purchase Acknowledged");
                                        }
                                    });

                        }


                        // Runs without waiting for the asynchronous acknowledgement above, so the
                        // listener can be called before acknowledgement completes.
                        AboutActivity.purListener.onPurchasesUpdated(responseCode, purchases);

                    }

                }
                else {
                    // The snackbar appears only for billing-flow purchases; restored purchases are
                    // rejected without a message.
                    if (purchases != null) {
                        Snackbar.make(mActivity.findViewById(R.id.purchaseButton), "Invalid Purchase", Snackbar.LENGTH_LONG).show();
                    }
                    // Rejection removes every listed key, including disableEbay and disableOzb,
                    // which this class never writes.
                    SharedPreferences.Editor editor = mActivity.getSharedPreferences(preferenceFile, Context.MODE_PRIVATE).edit();
                    editor.remove("OriginalOrderID");
                    editor.remove("OriginalToken");
                    editor.remove("skippedTutorial");
                    editor.remove("disableEbay");
                    editor.remove("disableOzb");
                    editor.apply();

                    // Consuming the rejected token removes the account's ownership of the item.
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();

                    mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String s) {
                            Log.d(TAG, "Token consumed");
                        }
                    });

                }


            } catch (Exception e) {
                // Any failure, such as a network or HTTP error, is only printed, and neither the
                // approve branch nor the reject branch runs.
                e.printStackTrace();
            } finally {
                // Still null when the URL or connection failed before assignment.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        /**
         * The \\A delimiter matches only at the start of input, so the first token is the whole
         * stream; an empty body returns an empty string.
         */
        private String convertStreamToString(InputStreamReader is) {
            Scanner s = new Scanner(is).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
    }
}

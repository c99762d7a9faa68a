/*
 * Drives the about screen's pro upgrade through the billing manager's purchase callback and checks
 * what the app shows and stores for each billing outcome. The tests call onPurchasesUpdated
 * directly with built BillingResult and Purchase objects instead of going through a purchase flow.
 * Verification runs off the main thread, so the tests wait on the billing manager's log or on
 * shared preferences before idling the main looper. The PRO_STATE keys are the shared state under
 * test: skippedTutorial marks a pro user, and a refusal must remove all five. The last test calls
 * purListener from a worker thread to reach the pro-active screen.
 */
package com.drabelix.aussiebargain.aussiebargain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.drabelix.aussiebargain.aussiebargain.billing.BillingManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

/** The about page and the pro upgrade. The billing library answers unpaid here and the verification stand-in refuses. */
public class ProUpgradeTest extends ScreenDriver {
    /**
     * Every key a refusal must remove. The second test checks that each key is absent rather than
     * false, so a key written back with any value fails it.
     */
    private static final String[] PRO_STATE = {"skippedTutorial", "OriginalOrderID", "OriginalToken", "disableEbay", "disableOzb"};

    /**
     * Only the response code is set. USER_CANCELED and ERROR both lead to the same failure dialog
     * in the third test.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** A purchase as Play's library hands it to the app: purchaseState 0 is PURCHASED, 4 is PENDING. */
    private static List<Purchase> purchase(int state) throws Exception {
        // Only purchaseState varies between calls. The orderId and purchaseToken match the
        // OriginalOrderID and OriginalToken values that the second test stores beforehand, and
        // acknowledged is false.
        return Collections.singletonList(new Purchase("{\"orderId\":\"GPA.0000-1\",\"productId\":\"com.aussiebargain.inapp.pro\","
                + "\"purchaseTime\":1,\"purchaseState\":" + state + ",\"purchaseToken\":\"token-1\",\"acknowledged\":false}", "signature"));
    }

    private static boolean consumed() {
        // Detects consumption only through an exact log message under the AB-BillingManager tag,
        // so a changed message text keeps this false.
        return ShadowLog.getLogsForTag("AB-BillingManager").stream().anyMatch(log -> log.msg.equals("Token consumed"));
    }

    @Test
    public void aPurchaseIsSentForVerificationAndTheRefusalLeavesTheAppUnpaid() throws Exception {
        AboutActivity about = start(AboutActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.aboutFragment)).getText().toString().startsWith("A deals browser"));
        Button upgrade = about.findViewById(R.id.purchaseButton);
        assertFalse("no product details arrive here, so the purchase flow cannot start", upgrade.isEnabled());

        // purchaseState 0 takes the verification path. Consumption is logged from another thread,
        // so the test polls for it before idling the main looper.
        about.getBillingManager().onPurchasesUpdated(result(BillingResponseCode.OK), purchase(0));
        waitFor(ProUpgradeTest::consumed);
        // Runs the main-looper work posted after verification, which puts the Invalid Purchase
        // text on screen.
        idle();
        assertTrue(consumed());
        assertNotNull(text(about, "Invalid Purchase"));
        // With a default of false, the check passes whether the key is absent or stored as false.
        assertFalse(prefs().getBoolean("skippedTutorial", false));
    }

    @Test
    public void aRefusalClearsTheStoredProStateAndTheProSettingsStayCleared() throws Exception {
        // the state a verification stored earlier, with both pro settings on
        prefs().edit().putBoolean("skippedTutorial", true).putString("OriginalOrderID", "GPA.0000-1")
                .putString("OriginalToken", "token-1").putBoolean("disableEbay", true).putBoolean("disableOzb", true).commit();
        AboutActivity about = start(AboutActivity.class);
        about.getBillingManager().onPurchasesUpdated(result(BillingResponseCode.OK), purchase(0));
        // Waiting on skippedTutorial alone is enough only because the loop below then checks that
        // the other four keys are gone as well.
        waitFor(() -> !prefs().contains("skippedTutorial"));
        for (String key : PRO_STATE) {
            assertFalse(key, prefs().contains(key));
        }
        // the screen is built again (here by the dark mode switch); its switches must not write the old pro settings back
        about.findViewById(R.id.darkModeSwitch).performClick();
        idle();
        // Uses contains, so a switch that writes false back also fails the test.
        assertFalse(prefs().contains("disableEbay") || prefs().contains("disableOzb"));
    }

    @Test
    public void failedCancelledAndPendingPurchasesAreNotVerified() throws Exception {
        AboutActivity about = start(AboutActivity.class);
        BillingManager billing = about.getBillingManager();
        // Both failure codes show the same dialog text. Each dialog is dismissed so that the next
        // getLatestDialog check sees a newly shown one.
        for (BillingResult failed : new BillingResult[]{result(BillingResponseCode.USER_CANCELED), result(BillingResponseCode.ERROR)}) {
            billing.onPurchasesUpdated(failed, null);
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Purchase Failure, Please Try Again.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.dismiss();
        }
        // OK with a null purchase list takes the same failure path as the error codes above.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        idle();
        assertTrue("OK without purchases is a failure too", ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // purchaseState 4 is PENDING. No Verifying text appears, and the latest dialog is still
        // the one dismissed above, so isShowing is false.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), purchase(4));
        idle();
        assertNull("a pending purchase stops before verification", text(about, "Verifying ..."));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theUpgradeButtonWaitsForTheProductAndPurListenerShowsPro() throws Exception {
        AboutActivity about = start(AboutActivity.class);
        Button upgrade = about.findViewById(R.id.purchaseButton);
        assertFalse(about.findViewById(R.id.disableEbaySwitch).isEnabled() || about.findViewById(R.id.disableOzbSwitch).isEnabled());
        // ProductDetails has no public constructor, so its String JSON constructor is opened by
        // reflection to build a product with the same inapp id that the purchase uses.
        Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        about.onProductDetailsResponse(result(BillingResponseCode.OK), Collections.singletonList(details.newInstance(
                "{\"productId\":\"com.aussiebargain.inapp.pro\",\"type\":\"inapp\",\"title\":\"Pro\",\"name\":\"Pro\",\"description\":\"\"}")));
        idle();
        // The upgrade button enables only after a product list arrives with an OK result.
        assertTrue(upgrade.isEnabled());

        // what the verified branch does (behind the check): store pro, then call purListener from its worker thread
        prefs().edit().putBoolean("skippedTutorial", true).commit();
        // Called from a separate thread and joined, so the listener has to post its screen
        // updates. idle then runs them on the main looper before the assertions read the toast and
        // the button.
        Thread verifier = new Thread(() -> AboutActivity.purListener.onPurchasesUpdated(result(BillingResponseCode.OK), null));
        verifier.start();
        verifier.join();
        idle();
        assertEquals("Pro is now active. Thank you!", ShadowToast.getTextOfLatestToast());
        assertEquals("Pro Active", upgrade.getText().toString());
        assertFalse(upgrade.isEnabled());
        // Both pro switches were disabled at the start of the test and become enabled once pro is
        // active.
        assertTrue(about.findViewById(R.id.disableEbaySwitch).isEnabled() && about.findViewById(R.id.disableOzbSwitch).isEnabled());
    }
}

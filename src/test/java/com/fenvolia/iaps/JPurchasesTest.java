/*
 * Tests JPurchases against the billing library's BillingService, whose availability, checkout
 * answer and owned purchases are set directly through static methods. Each test builds a new
 * JPurchases on a set-up activity and idles the main looper so it can connect. It then drives
 * fetch, purchase and claimTransaction, and idles the looper or moves its clock forward so queued
 * work and timed retries run. The after-hook puts BillingService's shared static state back so
 * nothing leaks into the next test.
 */
package com.fenvolia.iaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;
import com.android.billingclient.api.BillingService;
import com.android.billingclient.api.Purchase;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class JPurchasesTest {
    /**
     * Created on first use and shared by every test, so the security test can check signatures
     * with the public half of the pair that signed() used. signed() must run before testKeys is
     * read.
     */
    private static KeyPair testKeys;

    /**
     * idle() runs only tasks that are already due, while idleFor() also moves the looper's clock,
     * which is how the timed retries and refetches are reached.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private JPurchases purchases;

    @Before
    public void connect() {
        purchases = new JPurchases(Robolectric.buildActivity(Activity.class).setup().get());
        // Connection results come back through the main looper, so without the idle below
        // isAvailable and canMakeAPICall would still be false when the test begins.
        purchases.onCreate(null);
        looper.idle();
    }

    @After
    public void release() {
        purchases.onDestroy();
        // BillingService keeps this state in statics, so a test that ends offline, with a custom
        // checkout or with owned purchases would change the tests that follow.
        BillingService.setAvailable(true);
        BillingService.setCheckout(null);
        BillingService.owned().clear();
    }

    /** A purchase as the store would return it, signed with a key of the test's own. */
    private static Purchase signed(String product, int state) {
        try {
            // Generated lazily with the provider's default RSA key size. The key is not the app's,
            // so JPurchases refuses these purchases, while Security.verifyPurchase accepts them
            // when given this pair's public key.
            if (testKeys == null) testKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            String json = new JSONObject().put("productIds", new JSONArray().put(product))
                    .put("purchaseToken", "token-" + product + "-" + state).put("purchaseState", state).toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(testKeys.getPrivate());
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 signature on one line with no trailing newline.
            return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Polls fetch as the engine does until the product's request has finished. */
    private void fetched(String product) {
        // fetch returns true only once the product's request has finished, so this idles up to
        // five times and then asserts. A request that never finishes fails here instead of looping
        // forever.
        for (int i = 0; i < 5 && !purchases.fetch(product); i++) looper.idle();
        assertTrue(purchases.fetch(product));
    }

    @Test
    public void connectsAndBecomesReady() {
        assertTrue(purchases.isAvailable());
        assertTrue(purchases.canMakeAPICall());
    }

    @Test
    public void fetchGivesNamesPricesAndReportsUnknownProducts() {
        fetched("gems_small");
        fetched("starter_pack");
        // A product the store does not know still finishes its fetch; it only reports as
        // unavailable below.
        fetched("no_such_product");
        assertEquals("Pouch of Gems", purchases.productName("gems_small"));
        assertEquals("$0.99", purchases.productPrice("gems_small"));
        assertEquals("USD", purchases.getCurrency("gems_small"));
        // A delta of 0 demands the exact float parsed from the price, for example 0.99f.
        assertEquals(0.99f, purchases.transactionPrice("gems_small"), 0f);
        assertEquals("Starter Pack", purchases.productName("starter_pack"));
        assertEquals("EUR", purchases.transactionCurrency("starter_pack"));
        assertEquals(4.49f, purchases.transactionPrice("starter_pack"), 0f);
        assertTrue(purchases.productAvailable("gems_small"));
        assertFalse(purchases.productAvailable("no_such_product"));
        assertNull(purchases.productName("no_such_product"));
        assertNull(purchases.productPrice("no_such_product"));
        assertNull(purchases.getCurrency("no_such_product"));
        // An unknown product gives 0 for its price rather than null, unlike the string getters.
        assertEquals(0f, purchases.transactionPrice("no_such_product"), 0f);
    }

    @Test
    public void currencyOfAnUnseenProductStartsItsFetch() {
        // The first query returns null and starts the fetch. One idle later the currency and the
        // name are both filled in.
        assertNull(purchases.getCurrency("gems_large"));
        looper.idle();
        assertEquals("USD", purchases.getCurrency("gems_large"));
        assertEquals("Chest of Gems", purchases.productName("gems_large"));
    }

    @Test
    public void purchaseEndsCancelledAndIsClaimableOnce() {
        fetched("gems_small");
        // purchase only starts the flow. The result is not ready until the looper runs the
        // checkout callback.
        assertTrue(purchases.purchase("gems_small"));
        assertFalse(purchases.transactionReady("gems_small"));
        looper.idle();
        assertTrue(purchases.transactionReady("gems_small"));
        // With no checkout set, the purchase ends the way the test name calls cancelled: result 1
        // and no receipt.
        assertEquals(1, purchases.transactionResult("gems_small"));
        assertNull(purchases.transactionReceipt("gems_small"));
        assertEquals(1, purchases.numTransactions());
        assertEquals("gems_small", purchases.transactionId(0));

        purchases.claimTransaction("gems_small");
        assertEquals(0, purchases.numTransactions());
        assertFalse(purchases.hasTransactions());
        // Claiming a product that has no record is ignored and does not leave a call in progress.
        purchases.claimTransaction("gems_small");
        assertTrue(purchases.canMakeAPICall());
        assertEquals(0, purchases.numTransactions());
    }

    @Test
    public void purchaseSignedWithAnotherKeyIsRefused() {
        fetched("gems_small");
        // The purchase is reported as completed but is signed with the test key, so verification
        // fails and it ends with result 1 and no receipt, signature or token, just like a
        // cancelled one.
        BillingService.setCheckout(product -> signed(product.getProductId(), Purchase.PurchaseState.PURCHASED));
        assertTrue(purchases.purchase("gems_small"));
        looper.idle();
        assertTrue(purchases.transactionReady("gems_small"));
        assertEquals(1, purchases.transactionResult("gems_small"));
        assertNull(purchases.transactionReceipt("gems_small"));
        assertNull(purchases.transactionSignature("gems_small"));
        assertNull(purchases.transactionPurchaseToken("gems_small"));
    }

    @Test
    public void onlyOneCallRunsAtATime() {
        fetched("gems_small");
        fetched("gems_large");
        fetched("no_such_product");
        assertTrue(purchases.purchase("gems_small"));
        // While the purchase waits for its callback, every other call is refused. That includes
        // the claim below, so the record count stays at 1.
        assertFalse(purchases.canMakeAPICall());
        assertFalse(purchases.purchase("gems_large"));
        assertFalse(purchases.fetch("starter_pack"));
        purchases.claimTransaction("gems_small");
        assertEquals(1, purchases.numTransactions());
        looper.idle();
        // The refused fetch never started, so nothing is known about starter_pack even after the
        // looper runs.
        assertNull(purchases.productName("starter_pack"));

        // An unclaimed record, an unknown product and a product never fetched refuse a purchase
        // and leave the state ready.
        assertFalse(purchases.purchase("gems_small"));
        assertFalse(purchases.purchase("no_such_product"));
        assertFalse(purchases.purchase("never_fetched"));
        assertTrue(purchases.canMakeAPICall());
        assertEquals(1, purchases.numTransactions());
    }

    @Test
    public void pendingPurchaseWaitsThenIsConsumedOrRefetched() {
        fetched("gems_small");
        // A pending purchase stays unready with result 0 but still counts as a transaction.
        BillingService.setCheckout(product -> signed(product.getProductId(), Purchase.PurchaseState.PENDING));
        assertTrue(purchases.purchase("gems_small"));
        looper.idle();
        assertFalse(purchases.transactionReady("gems_small"));
        assertTrue(purchases.hasTransactions());
        assertEquals(0, purchases.transactionResult("gems_small"));

        // Claiming a pending record starts a store call. The call ends when the looper runs,
        // leaving nothing owned and no records.
        purchases.claimTransaction("gems_small");
        assertFalse(purchases.canMakeAPICall());
        looper.idle();
        assertTrue(purchases.canMakeAPICall());
        assertTrue(BillingService.owned().isEmpty());
        assertEquals(0, purchases.numTransactions());

        // The store completes a new pending purchase; the refetch five minutes later sees it.
        assertTrue(purchases.purchase("gems_small"));
        looper.idle();
        // set(0) needs an entry at index 0, so the pending purchase from the line above is in the
        // owned list by now. It is replaced by a completed purchase.
        BillingService.owned().set(0, signed("gems_small", Purchase.PurchaseState.PURCHASED));
        // One millisecond short of five minutes nothing has changed; the refetch fires at exactly
        // five minutes.
        looper.idleFor(Duration.ofMinutes(5).minusMillis(1));
        assertFalse(purchases.transactionReady("gems_small"));
        looper.idleFor(Duration.ofMillis(1));
        assertTrue(purchases.transactionReady("gems_small"));
        assertEquals(1, purchases.transactionResult("gems_small"));
    }

    @Test
    public void disconnectsRetryWithDoublingDelay() {
        BillingService.setAvailable(false);
        looper.idle();
        assertFalse(purchases.isAvailable());
        // Attempts after 1 s and 2 s more fail; the next comes 4 s later.
        looper.idleFor(Duration.ofMillis(3000));
        BillingService.setAvailable(true);
        looper.idleFor(Duration.ofMillis(3999));
        assertFalse(purchases.canMakeAPICall());
        looper.idleFor(Duration.ofMillis(1));
        assertTrue(purchases.canMakeAPICall());

        // A successful connection restarts the delay at 1 s.
        BillingService.setAvailable(false);
        BillingService.setAvailable(true);
        looper.idleFor(Duration.ofMillis(999));
        // At 999 ms the reconnect has not happened yet, so the 1000 ms first delay really did
        // start over.
        assertFalse(purchases.isAvailable());
        looper.idleFor(Duration.ofMillis(1));
        assertTrue(purchases.canMakeAPICall());
    }

    @Test
    public void securityAcceptsOnlyTheMatchingKeyAndData() {
        Purchase purchase = signed("gems_small", Purchase.PurchaseState.PURCHASED);
        // The X.509 encoding of the public key in one-line Base64 is the key format verifyPurchase
        // takes here.
        String testKey = Base64.encodeToString(testKeys.getPublic().getEncoded(), Base64.NO_WRAP);
        String json = purchase.getOriginalJson();
        assertTrue(Security.verifyPurchase(testKey, json, purchase.getSignature()));
        // Changing the data, an empty or non-Base64 signature, or a key that cannot be parsed each
        // gives false rather than an exception.
        assertFalse(Security.verifyPurchase(testKey, json.replace("gems_small", "gems_large"), purchase.getSignature()));
        assertFalse(Security.verifyPurchase(testKey, json, ""));
        assertFalse(Security.verifyPurchase(testKey, json, "not a signature"));
        assertFalse(Security.verifyPurchase("not a key", json, purchase.getSignature()));
    }
}

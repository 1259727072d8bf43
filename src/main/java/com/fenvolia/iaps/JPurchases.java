/*
 * Wraps the Play Billing client for one-time in-app products: it connects with retry and backoff,
 * loads product details and owned purchases, launches purchase flows and consumes claimed
 * purchases, and the caller polls the outcomes. A single State field gates the client calls:
 * fetchProducts, purchase and claimTransaction run only in READY and switch to FETCHING,
 * PURCHASING or CLAIMING, and their asynchronous callbacks switch back to READY. Loading details
 * is a chain: fetchProducts, queryProductDetails, onProductDetailsResponse, processInventory, the
 * queryPurchasesAsync callback and then processProductDetails. Product data lives in mProducts,
 * keyed by id and seeded from the ids passed to fetch, and purchase outcomes live in mPurchases
 * until claimTransaction removes them. The lifecycle hooks create the client in onCreate, refresh
 * the data on resume and end the connection on destroy.
 */
package com.fenvolia.iaps;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.fenvolia.fenvolia.LifecycleObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This one object is the client's purchase-update listener, product-details listener and
 * connection listener, so every billing callback comes back here and changes the same maps and
 * state.
 */
public class JPurchases extends LifecycleObserver implements PurchasesUpdatedListener, ProductDetailsResponseListener, BillingClientStateListener
{
    /**
     * Base64 public keys for signature checks; getPublicKey chooses one of the two, and init
     * stores the choice in mPublicKey.
     */
    private static final String BASE64_PUBLIC_KEY_FLARE = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuePOWTN7DAABplGlIv5+XJFpUvB+34W/NFERbjddQieh3CsK9NdyO3/dJLR4aN1bRC1q62ZcBlZK3nMX4y7cwJgol2hvtHjzgkeLlwAXHxyhMhLy+TF+ab5uLXA2WzZlqQoaqir+nmiIhTJOex9ZRlTEKkmsz7ah8sRFxL/TPZcvQX0T2uMJF8o7CwT8nvNzfAbSMxL6A+96p/7DYGFue8Ys/NmS4ReOKdcUBoOfIqMv0pagY8dwo7tCdPX6XoslZcTeEPL5fw6YQIuAR6z950Yg9C7NUHDfgdlK2V/c10y/HpQCRYE0LFlIVdkjRR8ZD0rtEVZoc5ZX0+WoOob8YQIDAQAB";
    private static final String BASE64_PUBLIC_KEY_FENVOLIA = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwgbASFM5k0hrP71KkBB+obzwuX3aPvwcR3eli7tYwGns9IFxflPXYeDr1ILI4ndSKmM+6uCUeCYoNU52x1BykFWcy+5WWEOC/i6IYNDqqXgriFnKmwSz5L7Jzr9yTA18o+p65D7ice9yF+nO2I2EprZ7JzWqEbjy7LWVcryafx6TzHc3t+yw11JYoa7d2+1S7R3kBCu4L6iDjbeLKykFa3Q8XTAljfj7eXVqEbX95XbvC9yJL7O02Ob3DBruv10VIcQCZqsBmV9Tu7QA4bm5bT3+EsAqXXqisJEyISdHpRzpfrG6ynru7qJx6SedA/2/kpUrrRK6vIhV1MLAztV1YQIDAQAB";

    /**
     * Delay before the first reconnect attempt, and the value the delay resets to after a
     * successful setup.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;

    /**
     * Ceiling for the doubling reconnect delay; starting at 1 s the waits are 1, 2, 4 ... 512 s,
     * and the next doubling (1024 s) is clipped to 900 s.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L; // 15 minutes

    /**
     * Delay for the next reconnect attempt; it doubles after each attempt is scheduled and resets
     * in onBillingSetupFinished.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Static and bound to the main looper, so reconnect attempts run on the main thread and the
     * handler is shared by every instance.
     */
    private static final Handler reconnectHandler = new Handler(Looper.getMainLooper());

    /**
     * Wait before fetching again after a purchase comes back PENDING, so that its later completion
     * is picked up.
     */
    private static final long FETCH_PRODUCTS_IF_PENDING_TIMER_MILLISECONDS = 1000L * 60L * 5L; // 5 minutes
    /**
     * Main-thread handler that runs the delayed retryFetchProducts.
     */
    private static final Handler fetchProductsIfPendingHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a delayed recheck is queued; it stops a second one being queued, and clearing it
     * makes the queued runnable do nothing when it fires.
     */
    private boolean fetchProductsIfPending = false;

    // set after a purchase update, so that the next onResume does not fetch the products again
    private boolean ignoreFetchProductsOnTheFirstResume = false;

    // current state of the billing flow; API calls are only made in READY
    enum State
    {
        /**
         * Set before each reconnect attempt; isAvailable reports false only in this state.
         */
        DISCONNECTED,
        READY,
        /**
         * Held from purchase until onPurchasesUpdated; hasTransactions reports true for this state
         * even when the map is empty.
         */
        PURCHASING,
        /**
         * Held from fetchProducts until the purchases query callback, or until processInventory
         * gets a null details list.
         */
        FETCHING,
        /**
         * Held from claimTransaction until the consume listener runs.
         */
        CLAIMING
    }

    // Billing client, used to communicate with Google Play Billing.
    private BillingClient mBillingClient;

    // The item the client is purchasing, null if no purchase active
    private String mPurchaseProduct;

    /**
     * Used to build the client, read the package name, post work to the UI thread and host the
     * billing flow.
     */
    private Activity mActivity;

    /**
     * Ids registered through fetch; fetchProducts queries every one of them, and because this is a
     * set, registering an id twice changes nothing.
     */
    private Set<String> mKnownProducts = new HashSet<>();

    /**
     * Per-product transaction record in mPurchases; transactionReady reads inProgress, and
     * transactionResult maps userCancel and purchase to 1, 2 or 0.
     */
    class PurchaseInfo
    {
        // Specific purchase information
        boolean inProgress;          // whether the purchase request is still out
        boolean userCancel;          // user canceled request
        /**
         * Null after a failed signature check or when the requested product was missing from the
         * update, and the transaction getters then return null.
         */
        Purchase purchase;           // contains status info about current purchase

        /**
         * Text form used in the transaction log lines.
         */
        public String toString()
        {
            return "PurchaseInfo progress=" + inProgress + " cancel=" + userCancel +
                    " purchase=" + purchase;
        }
    }

    /**
     * Per-product entry in mProducts; productAvailable, productName, productPrice and
     * transactionPrice all need fetching false, unknown false and details non-null.
     */
    class ProductInfo
    {
        // Specific product information
        boolean fetching;               // whether the product info request is in progress
        boolean unknown;                // product unknown
        /**
         * Kept from the last query that returned this id; a later query without it leaves the old
         * details here.
         */
        ProductDetails details;         // contains product details (e.g., pricing)
    }

    /**
     * Keyed by product id; written by fetchProducts and setProductDetails, and filled in by
     * processProductDetails.
     */
    private Map<String, ProductInfo> mProducts = new HashMap<>();
    /**
     * Keyed by product id; written by purchase and updatePurchase, and entries are removed by
     * processProductDetails and claimTransaction.
     */
    private Map<String, PurchaseInfo> mPurchases = new HashMap<>();
    /**
     * Read and written from the caller's threads and from the billing callbacks; most methods that
     * touch it are synchronized on this object.
     */
    private State mState = State.DISCONNECTED;

    /**
     * Only stores the activity; the billing client is built later in init, which onCreate calls.
     */
    public JPurchases(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Every state change goes through here so that each transition is logged.
     */
    private void SetState(State state)
    {
        jPurchasesLog("IAB: SetState old: " + mState + ", new: " + state);
        mState = state;
    }

    // public key used to verify the signatures of purchases
    private String mPublicKey = "";

    /**
     * An exact match on one package name picks the first key, and every other package gets the
     * second key.
     */
    private String getPublicKey()
    {
        if (mActivity.getPackageName().equals("com.fenvolia.zgi"))
            return BASE64_PUBLIC_KEY_FENVOLIA;
        return BASE64_PUBLIC_KEY_FLARE;
    }

    // verifies the purchase signature locally with the public key
    private boolean isSignatureValid(Purchase purchase)
    {
        // Verifies the signed original JSON, so mPublicKey must be set by init before any purchase
        // reaches updatePurchase.
        return Security.verifyPurchase(mPublicKey, purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Builds a new client with pending one-time purchases enabled and this object as listener,
     * then starts connecting; onBillingSetupFinished sets READY. A second call replaces the client
     * without ending the old one's connection.
     */
    public void init()
    {
        jPurchasesLog("IAB: init - start");
        mPublicKey = getPublicKey();

        // Enabling pending one-time purchases is what lets PENDING purchases arrive, which
        // updatePurchase handles with a delayed refetch.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

        mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases(pendingPurchasesParams).setListener(this).build();
        jPurchasesLog("IAB: init - new billing client created");
        // A freshly built client is not connected yet, so this branch is the one that normally
        // runs and starts the connection.
        if (!mBillingClient.isReady())
        {
            jPurchasesLog("IAB: init - billing client ready and start connection");
            mBillingClient.startConnection(this);
        }
        else
            jPurchasesLog("IAB: ERROR: init - billing client is not ready");
        jPurchasesLog("IAB: init - done");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        jPurchasesLog("IAB: onCreate - START");
        init();
        jPurchasesLog("IAB: onCreate - END");
    }

    /**
     * The resume hook refreshes product details and owned purchases, so purchases or consumptions
     * finished while the activity was in the background are picked up.
     */
    @Override
    public void onResume()
    {
        jPurchasesLog("IAB: onResume - START");
        // refresh the products so that finished purchases or consumptions are picked up
        if (ignoreFetchProductsOnTheFirstResume)
        {
            ignoreFetchProductsOnTheFirstResume = false;
            jPurchasesLog("IAB: onResume - END - ignored fetchProducts");
            return;
        }
        // fetchProducts also checks canMakeAPICall, so during FETCHING, PURCHASING or CLAIMING the
        // resume does not start a fetch.
        if (isAvailable())
            fetchProducts();
        jPurchasesLog("IAB: onResume - END - ran fetchProducts");
    }

    /**
     * Ends the connection and drops the client; every callback and queued reconnect checks for a
     * null client and stops.
     */
    @Override
    public void onDestroy()
    {
        jPurchasesLog("IAB: onDestroy - START");
        if (null != mBillingClient)
        {
            if (mBillingClient.isReady())
            {
                jPurchasesLog("IAB: onDestroy - billing client ready - end connection");
                mBillingClient.endConnection();
            }
            // Nulling the client is what stops later reconnect runnables and setup callbacks from
            // starting work on a dead client.
            mBillingClient = null;
        }
        jPurchasesLog("IAB: onDestroy - END");
    }

    /**
     * Connection callback: on success it resets the backoff and enables calls with READY, and on
     * failure it schedules another attempt.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        jPurchasesLog("IAB: onBillingSetupFinished - START");
        // The callback can arrive after onDestroy has dropped the client, and then nothing should
        // be retried.
        if (null == mBillingClient)
        {
            jPurchasesLog("IAB: onBillingSetupFinished - END - ERROR: mBillingClient IS NULL ");
            return;
        }
        jPurchasesLog("IAB: billingResult onBillingSetupFinished(...) responseCode = " + billingResult.getResponseCode() + " debugMessage = " + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            jPurchasesLog("IAB: onBillingSetupFinished - END - ERROR: Failed to set up IAB helper: " + billingResult);
            // The attempt is scheduled with the current delay, which then doubles, so repeated
            // failures space out up to the 15-minute cap.
            retryBillingServiceConnectionWithExponentialBackoff();
            return;
        }

        // After a success the backoff starts over, so the next disconnect retries after 1 s again.
        reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
        SetState(State.READY);
        jPurchasesLog("IAB: onBillingSetupFinished - END - OK");
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        jPurchasesLog("IAB: onBillingServiceDisconnected: Billing service disconnected.");
        // The billing service can drop at any time; the state goes to DISCONNECTED and a reconnect
        // is queued.
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * Schedules startConnection on the main handler after reconnectMilliseconds; the result comes
     * back through onBillingSetupFinished, which either resets the delay or calls this again.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff()
    {
        jPurchasesLog("IAB: retryBillingServiceConnectionWithExponentialBackoff: - START");
        // No retry is scheduled once onDestroy has cleared the client.
        if (null != mBillingClient)
        {
            // DISCONNECTED makes isAvailable false and blocks canMakeAPICall until setup succeeds
            // again.
            SetState(State.DISCONNECTED);
            reconnectHandler.postDelayed(() ->
            {
                // The client is checked again when the runnable fires, because it may have been
                // destroyed during the delay.
                if (null != mBillingClient)
                    mBillingClient.startConnection(JPurchases.this);
            }, reconnectMilliseconds);
            // Doubling happens after scheduling, so the first retry uses the start value; for
            // example, 8000 ms gives 16000 ms next, and 512000 ms gives min(1024000, 900000) =
            // 900000 ms.
            reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
        }
        jPurchasesLog("IAB: retryBillingServiceConnectionWithExponentialBackoff: - END");
    }

    /**
     * Records the result against mPurchaseProduct, the product whose flow purchase started,
     * together with every purchase in the list; mPurchaseProduct is null when no flow is active,
     * and then only the listed purchases are recorded.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchasesList)
    {
        jPurchasesLog("IAB: onPurchasesUpdated - START");
        if (billingResult == null)
        {
            jPurchasesLog("IAB: onPurchasesUpdated - END - ERROR: null BillingResult");
            return;
        }

        // A fresh update replaces any pending-purchase recheck, so a queued one does nothing when
        // it fires.
        fetchProductsIfPending = false;

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        jPurchasesLog(String.format("IAB: onPurchasesUpdated: %s %s", responseCode, debugMessage));

        jPurchasesLog("IAB: billingResult onPurchasesUpdated(...) responseCode = " + billingResult.getResponseCode() + " debugMessage = " + billingResult.getDebugMessage());
        // Only USER_CANCELED marks the update as a cancel; every other non-OK code falls through
        // with cancelled false.
        boolean cancelled = false;
        switch (responseCode)
        {
            case BillingClient.BillingResponseCode.OK:
                if (purchasesList == null)
                    jPurchasesLog("IAB: onPurchasesUpdated: Null Purchase List Returned from OK response!");
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                cancelled = true;
                jPurchasesLog("IAB: onPurchasesUpdated: User canceled the purchase");
                break;
            // An already-owned item returns early: READY has to be set first because fetchProducts
            // needs it, and the refetch's purchases query then records the owned purchase through
            // processProductDetails.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                jPurchasesLog("IAB: onPurchasesUpdated: The user already owns this item");
                SetState(State.READY);
                jPurchasesLog("IAB: onPurchasesUpdated: fetchProducts()");
                fetchProducts();
                jPurchasesLog("IAB: onPurchasesUpdated: - END - ERROR: BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED");
                return;
            // Developer and other errors fall through to updatePurchases; when no list comes with
            // them, the requested product is recorded with a null purchase, which
            // transactionResult reports as 2.
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                jPurchasesLog("IAB: onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The product ID must match and the APK you are using must be signed with release keys.");
                break;
            default:
                jPurchasesLog("IAB: onPurchasesUpdated: BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
                break;
        }

        // update the state of the requested product (or: no purchase requested)
        jPurchasesLog("IAB: onPurchasesUpdated: updatePurchases(" + mPurchaseProduct + ", " + cancelled + ", ...)");
        // Records every purchase in the list and marks the requested product as finished, whether
        // or not it was found.
        updatePurchases(mPurchaseProduct, cancelled, purchasesList);

        // After READY, with mPurchaseProduct cleared, processProductDetails may again remove this
        // product's entry if a later query shows no purchase for it.
        SetState(State.READY);
        mPurchaseProduct = null; // nulling the last purchased product
        // The activity resumes after the billing screen closes, and this flag keeps that resume
        // from running a redundant fetch.
        ignoreFetchProductsOnTheFirstResume = true;
        jPurchasesLog("IAB: onPurchasesUpdated: - END - OK");
    }

    /**
     * Second link of the fetch chain: on an OK response it passes the returned details to
     * processInventory, which queries owned purchases before any of the details are stored.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult)
    {
        jPurchasesLog("IAB: onProductDetailsResponse - START");
        if (billingResult == null)
        {
            jPurchasesLog("IAB: onProductDetailsResponse: - END - ERROR: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        jPurchasesLog("IAB: billingResult onProductDetailsResponse(...) responseCode = " + billingResult.getResponseCode() + " debugMessage = " + billingResult.getDebugMessage());
        if (responseCode != BillingClient.BillingResponseCode.OK)
            jPurchasesLog("IAB: onProductDetailsResponse: " + responseCode + " " + debugMessage);
        else
        {
            jPurchasesLog("IAB: onProductDetailsResponse: Finished querying inventory: " + billingResult);

            jPurchasesLog("IAB: onProductDetailsResponse: processInventory(...)");
            // The state stays FETCHING here; it returns to READY only in the purchases query
            // callback, or in processInventory when the list is null.
            processInventory(queryProductDetailsResult.getProductDetailsList());
        }

        jPurchasesLog("IAB: onProductDetailsResponse: - END - OK");
    }

    /**
     * Puts the given entry in place of any existing entry for the product, under the same lock as
     * the readers.
     */
    protected synchronized void setProductDetails(String product, ProductInfo productInfo)
    {
        jPurchasesLog("IAB: setProductDetails: Adding product details for " + product);
        mProducts.put(product, productInfo);
    }

    // Get the currency code for a product, e.g., "USD". Returns null if product not found.
    // fetch product if not found
    public synchronized String getCurrency(String product)
    {
        jPurchasesLog("IAB: onProductDetailsResponse: - START");
        ProductInfo productInfo = mProducts.get(product);
        if (productInfo == null)
        {
            jPurchasesLog("IAB: onProductDetailsResponse: ERROR: info null for product: " + product + " - start fetch(product)");
            // fetch adds the id to mKnownProducts and calls fetchProducts, which does the query
            // only when the state is READY.
            fetch(product);
            jPurchasesLog("IAB: onProductDetailsResponse: - END - ERROR: info null");
            return null;
        }

        if (productInfo.unknown || productInfo.fetching)
        {
            jPurchasesLog("IAB: onProductDetailsResponse: - END - ERROR: info.unknown || info.fetching for product: " + product);
            return null;
        }

        String currency = null;
        // Only INAPP products carry a one-time offer here, so any other product type yields null.
        if (BillingClient.ProductType.INAPP.equals(productInfo.details.getProductType()))
        {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productInfo.details.getOneTimePurchaseOfferDetails();
            if (offerDetails != null)
                currency = offerDetails.getPriceCurrencyCode();
        }
        if (null == currency)
        {
            jPurchasesLog("IAB: Currency for product " + product + " is null");
            jPurchasesLog("IAB: onProductDetailsResponse - END - NOT OK");
            return null;
        }
        jPurchasesLog("IAB: Found product " + product + " for currency: " + currency);
        jPurchasesLog("IAB: onProductDetailsResponse: - END - OK");
        return currency;
    }

    // Get all the product details from Google Play (this is asynchronous)
    public synchronized void fetchProducts()
    {
        jPurchasesLog("IAB: fetchProducts: - START");
        if (!canMakeAPICall())
            return;

        // Starting a full fetch makes any queued pending-purchase recheck unnecessary.
        fetchProductsIfPending = false;
        SetState(State.FETCHING);
        List<String> products = new ArrayList<>();
        // Example: known ids {a, b}, with a loaded and b never seen; b gets a placeholder and the
        // query asks for [a, b].
        for (String product : mKnownProducts)
        {
            ProductInfo productInfo = mProducts.get(product);
            if (productInfo == null)
            {
                // null here means it hasn't been fetched yet, so fetch it
                products.add(product);
                productInfo = new ProductInfo();
                productInfo.fetching = true;
                mProducts.put(product, productInfo);
                jPurchasesLog("IAB: fetchProducts: Actually fetching product " + product);
            }
            else if (productInfo.fetching)
            {
                // in the middle of fetching
                SetState(State.READY);
                jPurchasesLog("IAB: fetchProducts: - END - Already fetching something");
                return;
            }
            else
            {
                // already known, so query it again to refresh it
                products.add(product);
                mProducts.put(product, productInfo);
            }
        }
        // Happens when fetch was never called, so there are no known ids.
        if (products.isEmpty())
        {
            SetState(State.READY);
            jPurchasesLog("IAB: fetchProducts: - END - nothing to fetch");
            return;
        }

        jPurchasesLog("IAB: fetchProducts: - queryProductDetails(...)");
        // The answer comes back through onProductDetailsResponse, because this object is passed as
        // the listener.
        queryProductDetails(products, this);
        jPurchasesLog("IAB: fetchProducts: - END - OK");
    }

    /**
     * Posts the query to the UI thread and asks for every id as an INAPP product; the listener
     * receives the result asynchronously.
     */
    public void queryProductDetails(final List<String> products, final ProductDetailsResponseListener responseListener)
    {
        jPurchasesLog("IAB: queryProductDetails - START");
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                jPurchasesLog("IAB: queryProductDetails - runOnUiThread->run(): mBillingClient.queryProductDetailsAsync(...)");
                // The client is checked again on the UI thread, because it may have been destroyed
                // or disconnected after the post; in that case no query is sent.
                if (mBillingClient != null && mBillingClient.isReady())
                {
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    for (String product : products)
                        productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(product).setProductType(BillingClient.ProductType.INAPP).build());
                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
                    mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, responseListener);
                }
            }
        });
        jPurchasesLog("IAB: queryProductDetails - END");
    }

    // Request the product information for a product
    public synchronized boolean fetch(String product)
    {
        jPurchasesLog("IAB: fetch: " + product + "- START");
        mKnownProducts.add(product);
        ProductInfo productInfo = mProducts.get(product);
        if (productInfo == null)
        {
            jPurchasesLog("IAB: fetch: " + product + "- ERROR: info is null");
            jPurchasesLog("IAB: fetch: " + product + "- fetchProducts");
            fetchProducts();
            jPurchasesLog("IAB: fetch: " + product + "- END: ERROR: info is null");
            return false;
        }
        jPurchasesLog("IAB: fetch: " + product + "- END - OK");
        // True can still mean the product is unknown, so productAvailable is the check that the
        // details can be used.
        return !productInfo.fetching;
    }

    // Queries the owned purchases and then applies them together with the fetched product details.
    public synchronized void processInventory(List<ProductDetails> productDetailsList)
    {
        jPurchasesLog("IAB: processInventory: - START");
        // With no details list there is nothing to apply, so the state goes back to READY here,
        // because no purchases query will run to do it.
        if (null == productDetailsList)
        {
            SetState(State.READY);
            jPurchasesLog("IAB: processInventory: - END - productDetailsList is null");
            return;
        }

        jPurchasesLog("IAB: processInventory: Processing inventory...");
        QueryPurchasesParams queryPurchaseQueryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        jPurchasesLog("IAB: processInventory: mBillingClient.queryPurchasesAsync(...)");
        // The lambda captures the details list, so the purchases callback can apply both lists in
        // one pass.
        mBillingClient.queryPurchasesAsync(queryPurchaseQueryParams, (billingResult, purchasesList) ->
                onQueryPurchasesAsyncProcessProductDetails(billingResult, productDetailsList, purchasesList));
        jPurchasesLog("IAB: processInventory: - END - OK");
    }

    /**
     * Purchases callback: it sets READY first, so every exit, including the error exits, allows
     * the next client call.
     */
    private void onQueryPurchasesAsyncProcessProductDetails(BillingResult billingResult, List<ProductDetails> productList, List<Purchase> purchasesList)
    {
        jPurchasesLog("IAB: onQueryPurchasesAsyncProcessProductDetails: - START");
        SetState(State.READY);
        if (billingResult == null)
        {
            jPurchasesLog("IAB: onQueryPurchasesAsyncProcessProductDetails: - END - ERROR: Problem getting billing result: ");
            return;
        }
        jPurchasesLog("IAB: billingResult onQueryPurchasesAsyncProcessProductDetails(...) responseCode = " + billingResult.getResponseCode() + " debugMessage = " + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            jPurchasesLog("IAB: onQueryPurchasesAsyncProcessProductDetails: - END - ERROR: Problem getting purchases: " + billingResult.getDebugMessage());
            return;
        }
        if (purchasesList == null)
        {
            jPurchasesLog("IAB: onQueryPurchasesAsyncProcessProductDetails: - END - ERROR: Problem getting purchasesList: " + billingResult.getDebugMessage());
            return;
        }
        jPurchasesLog("IAB: onQueryPurchasesAsyncProcessProductDetails: processProductDetails(...)");
        processProductDetails(productList, purchasesList);
        jPurchasesLog("IAB: onQueryPurchasesAsyncProcessProductDetails: - END - OK");
    }

    /**
     * Applies the details to every entry in mProducts, then syncs mPurchases with the owned
     * purchases; an entry whose id was not returned is marked unknown only if it was part of this
     * fetch.
     */
    private void processProductDetails(List<ProductDetails> productList, List<Purchase> purchasesList)
    {
        jPurchasesLog("IAB: processProductDetails: - START");

        // Fill in the details
        for (Map.Entry<String, ProductInfo> entry : mProducts.entrySet())
        {
            String product = entry.getKey();
            ProductInfo productInfo = entry.getValue();
            ProductDetails details = getProductDetails(product, productList);
            if (details != null)
            {
                jPurchasesLog("IAB: processProductDetails: product " + product + " -> details OK");
                productInfo.details = details;
                productInfo.unknown = false;
            }
            else
            {
                // since this follows the fetching of the product infos,
                // if this were populated the info should be there, and
                // this item is unknown for some reason
                if (productInfo.fetching)
                    productInfo.unknown = true;
            }

            // no longer fetching
            if (productInfo.fetching)
                productInfo.fetching = false;
        }

        // Update the purchases statuses
        jPurchasesLog("IAB: processProductDetails: process purchases");
        // Second pass: an owned purchase creates or updates the record, and no owned purchase
        // removes the record unless a purchase flow for that id is active.
        for (Map.Entry<String, ProductInfo> entry : mProducts.entrySet())
        {
            String product = entry.getKey();
            if (product == null)
                continue;
            // updatePurchase below may re-check the signature and may queue a recheck for a
            // PENDING purchase.
            Purchase purchase = getPurchase(product, purchasesList);
            if (purchase == null)
            {
                // if there's an in-progress purchase for this product, don't remove it
                if (mPurchaseProduct != null && product.equals(mPurchaseProduct))
                {
                    // we leave the purchase in-progress as-is
                }
                else
                {
                    // nothing for this product, so this means no purchase -- remove
                    // whatever we have for this purchase, if anything
                    mPurchases.remove(product);
                }
            }
            else
            {
                // this will update our local copy of purchases with this one
                updatePurchase(product, false, purchase);
            }
        }

        jPurchasesLog("IAB: processProductDetails: - END");
    }

    /**
     * Returns the first purchase whose product list contains the id; a purchase that covers
     * several ids matches each of them.
     */
    private Purchase getPurchase(String product, List<Purchase> purchasesList)
    {
        if (product == null || purchasesList == null)
        {
            jPurchasesLog("IAB: getPurchase: ERROR for product " + product + " -> product == null || purchasesList == null");
            return null;
        }

        for (Purchase purchase : purchasesList)
        {
            for (String p : purchase.getProducts())
            {
                if (product.equals(p))
                {
                    jPurchasesLog("IAB: getPurchase: FOUNDED for purchase " + purchase);
                    return purchase;
                }
            }
        }
        jPurchasesLog("IAB: getPurchase: ERROR for product " + product + " -> NOT FOUNDED");
        return null;
    }

    /**
     * Linear search by product id that skips null elements; the caller passes the list that
     * processInventory already checked for null.
     */
    private ProductDetails getProductDetails(String product, List<ProductDetails> productDetailsList)
    {
        if (product == null)
        {
            jPurchasesLog("IAB: getProductDetails: ERROR: product == null");
            return null;
        }
        for (ProductDetails productDetails : productDetailsList)
        {
            if (productDetails == null)
                continue;
            jPurchasesLog("IAB: getProductDetails: product: " + product + " vs productDetails: " + productDetails.getProductId());
            if (product.equals(productDetails.getProductId()))
            {
                jPurchasesLog("IAB: getProductDetails: FOUNDED for product " + product);
                return productDetails;
            }
        }
        jPurchasesLog("IAB: getProductDetails: ERROR for product " + product + " -> NOT FOUNDED");
        return null;
    }

    // Check if the billing service is truly available
    public boolean isAvailable()
    {
        boolean available = mBillingClient != null && mState != State.DISCONNECTED;
        if (!available)
            jPurchasesLog("IAB: isAvailable: FALSE");
        return available;
    }

    /**
     * True only after a successful detail fetch that included this id.
     */
    public synchronized boolean productAvailable(String product)
    {
        ProductInfo productInfo = mProducts.get(product);
        if (productInfo == null || productInfo.fetching || productInfo.unknown ||
                productInfo.details == null)
        {
            jPurchasesLog("IAB: productAvailable: FALSE for product " + product);
            return false;
        }
        return true;
    }

    // Returns the product name for a given product.
    // return null if the product hasn't been loaded yet
    public synchronized String productName(String product)
    {
        ProductInfo productInfo = mProducts.get(product);
        if (productInfo == null || productInfo.fetching || productInfo.unknown ||
                productInfo.details == null)
        {
            jPurchasesLog("IAB: productName: ERROR for product " + product);
            return null;
        }
        String name = productInfo.details.getTitle();
        int paren = name.lastIndexOf('(');
        if (paren > 0)
            name = name.substring(0, paren - 1);
        jPurchasesLog("IAB: productName: for product " + product + " is: " + name);
        return name;
    }

    // Returns the product price for a given product
    // return null if the product hasn't been loaded yet
    public synchronized String productPrice(String product)
    {
        ProductInfo productInfo = mProducts.get(product);
        if (productInfo == null || productInfo.fetching || productInfo.unknown ||
                productInfo.details == null)
        {
            jPurchasesLog("IAB: productPrice: ERROR for product " + product);
            return null;
        }
        String price = "";

        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productInfo.details.getOneTimePurchaseOfferDetails();
        if (offerDetails == null)
        {
            jPurchasesLog("IAB: productPrice: ERROR - One-time offer is null for " + product);
            return null;
        }

        price = offerDetails.getFormattedPrice();
        jPurchasesLog("IAB: productPrice: for product " + product + " is: " + price);

        return price;
    }

    /**
     * Returns true once the billing flow is posted, not when the purchase completes; the outcome
     * arrives in onPurchasesUpdated, and the caller polls transactionReady and then
     * transactionResult for the product.
     */
    public synchronized boolean purchase(String product)
    {
        jPurchasesLog("IAB: purchase: START - Purchase " + product);
        if (!canMakeAPICall())
        {
            jPurchasesLog("IAB: purchase: END - ERROR - can't purchase " + product + " because not ready");
            return false;
        }

        // A new purchase makes any queued pending recheck unnecessary.
        fetchProductsIfPending = false;
        SetState(State.PURCHASING);

        // is there already an in-progress transaction for this product?
        if (mPurchases.get(product) != null)
        {
            SetState(State.READY);
            jPurchasesLog("IAB: purchase: END - ERROR - can't purchase " + product + " because unknown");
            return false;
        }

        // The product has to have been fetched, because the billing flow needs its ProductDetails.
        ProductInfo productInfo = mProducts.get(product);
        if (productInfo == null)
        {
            SetState(State.READY);
            jPurchasesLog("IAB: purchase: END - ERROR - can't purchase " + product + " because productInfo is null");
            return false;
        }

        ProductDetails productDetails = productInfo.details;
        if (productDetails == null)
        {
            SetState(State.READY);
            jPurchasesLog("IAB: purchase: END - ERROR - can't purchase " + product + " because productDetails is null");
            return false;
        }

        // The record is created before the flow starts, so transactionReady reports false at once
        // and processProductDetails will not remove it while mPurchaseProduct names it.
        mPurchaseProduct = product;
        PurchaseInfo pi = new PurchaseInfo();
        pi.inProgress = true;
        mPurchases.put(product, pi);

        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Checked again on the UI thread; if the client dropped in between, the record
                // becomes a finished cancel, so transactionResult returns 1.
                if (!billingClientReady())
                {
                    jPurchasesLog("IAB: purchase: runOnUiThread: purchase of " + product + " failed because not ready to make api call");
                    pi.inProgress = false;
                    pi.userCancel = true;
                    return;
                }

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                        Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails).build());

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                // The launch result is only logged; the state stays PURCHASING until
                // onPurchasesUpdated delivers the outcome.
                BillingResult billingResult = mBillingClient.launchBillingFlow(mActivity, billingFlowParams);

                jPurchasesLog("IAB: billingResult launchBillingFlow(...) responseCode = " + billingResult.getResponseCode() + " debugMessage = " + billingResult.getDebugMessage());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    jPurchasesLog("IAB: purchase: runOnUiThread: BillingResponseCode - OK");
                else
                    jPurchasesLog("IAB: purchase: runOnUiThread: Billing failed: + " + billingResult.getDebugMessage());
            }
        });
        jPurchasesLog("IAB: purchase: END - OK purchase " + product);
        return true;
    }

    /**
     * Checks only the client's connection, not this object's State.
     */
    public synchronized boolean billingClientReady()
    {
        if (mBillingClient == null || !mBillingClient.isReady())
        {
            jPurchasesLog("IAB: billingClientReady: helper not ready.");
            return false;
        }
        return true;
    }

    /**
     * All three client operations need both a connected client and READY, which keeps at most one
     * of them in flight.
     */
    public synchronized boolean canMakeAPICall()
    {
        if (!billingClientReady())
            return false;
        if (mState != State.READY)
        {
            jPurchasesLog("IAB: canMakeAPICall: can't make api call because in wrong state " + mState);
            return false;
        }
        return true;
    }

    /**
     * Also true for finished records that have not been claimed, because records stay in
     * mPurchases until claimTransaction.
     */
    public synchronized boolean hasTransactions()
    {
        return mState == State.PURCHASING || !mPurchases.isEmpty();
    }

    /**
     * Together with transactionId it lets the caller walk every record by index.
     */
    public synchronized int numTransactions()
    {
        return mPurchases.size();
    }

    // logging is disabled
    private void jPurchasesLog(String message)
    {

    }

    /**
     * Records every id in every returned purchase, not just the requested one, and then makes sure
     * the requested product gets a finished record. Example: "gold" requested, the list holds only
     * a "silver" purchase; silver is recorded, and gold gets a null purchase, so its result is 2,
     * or 1 when cancel is true.
     */
    public synchronized void updatePurchases(String product, boolean cancel, List<Purchase> purchasesList)
    {
        jPurchasesLog("IAB: updatePurchases: product " + product + " - START");
        boolean foundit = false;

        if (purchasesList != null)
            for (Purchase purchase : purchasesList)
            {
                // A purchase with several ids updates the record of each of them.
                for (String productId : purchase.getProducts())
                {
                    if (product != null && product.equals(productId))
                        foundit = true;
                    jPurchasesLog("IAB: updatePurchases: product " + productId + " - updatePurchase(...) start");
                    updatePurchase(productId, cancel, purchase);
                    jPurchasesLog("IAB: updatePurchases: product " + productId + " - updatePurchase(...) end");
                }
            }

        // if product is null, this was just a query and not in response to a purchase
        if (product != null)
        {
            if (foundit)
                jPurchasesLog("IAB: updatePurchases: product " + product + " - END - FOUND");
            else
            {
                // if we get here, we didn't find it -- this isn't good
                jPurchasesLog("IAB: updatePurchases: product " + product + " - updatePurchase(..., purchase = null)");
                // Without a matching purchase, the requested product still becomes a finished
                // record, so its caller's polling ends.
                updatePurchase(product, cancel, null);
                jPurchasesLog("IAB: updatePurchases: product " + product + " - END - ERROR - NOT FOUND");
            }
        }
        else
            jPurchasesLog("IAB: updatePurchases: product is null - END - ERROR - NOT FOUND");
    }

    // Updates (or adds) purchase information for a product.
    // Uses Purchase object if that is non-nil (should be of the same product ID as the product parameter)
    public synchronized void updatePurchase(String product, boolean cancel, Purchase purchase)
    {
        jPurchasesLog("IAB: updatePurchase: " + product + " cancel=" + cancel + " purchase=" + purchase);
        PurchaseInfo pi = mPurchases.get(product);
        if (pi == null)
        {
            pi = new PurchaseInfo();
            mPurchases.put(product, pi);
        }

        // Cleared first, so only the PENDING branch can leave the record in progress.
        pi.inProgress = false;

        // if we have a purchase object, fill in what might be missing still
        if (purchase != null)
        {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
            {
                // Handle a successful purchase
                jPurchasesLog("IAB: product " + product + " is in PURCHASED state");
                // Verify signature
                if (!isSignatureValid(purchase))
                {
                    jPurchasesLog("IAB: Invalid signature on purchase. Check to make sure your public key is correct.");
                    pi.userCancel = true;
                    pi.purchase = null;
                    return;
                }
            }
            else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
            {
                // A cancelled update with a PENDING purchase is stored as finished and cancelled,
                // with no recheck queued.
                if (!cancel)
                {
                    jPurchasesLog("IAB: product " + product + " is in PENDING state");
                    // Handle pending
                    retryFetchProductsAfterSomeTime();
                    // Stays in progress until a later fetch finds the purchase PURCHASED or no
                    // longer present.
                    pi.inProgress = true;
                }
            }
        }

        // Fill in the details
        pi.userCancel = cancel;
        pi.purchase = purchase;
    }

    /**
     * Queues at most one delayed refetch; the flag blocks a second one until the first runs or is
     * cancelled by clearing the flag.
     */
    private void retryFetchProductsAfterSomeTime()
    {
        jPurchasesLog("IAB: retryFetchProductsAfterSomeTime: - START");
        if (!fetchProductsIfPending)
        {
            fetchProductsIfPending = true;
            fetchProductsIfPendingHandler.postDelayed(this::retryFetchProducts, FETCH_PRODUCTS_IF_PENDING_TIMER_MILLISECONDS);
        }
        jPurchasesLog("IAB: retryFetchProductsAfterSomeTime: - END");
    }

    /**
     * Runs on the main thread 5 minutes later; it does nothing if the flag was cleared in the
     * meantime or the client is disconnected.
     */
    private void retryFetchProducts()
    {
        jPurchasesLog("IAB: retryFetchProducts: - START");
        if(fetchProductsIfPending && isAvailable()) {
            fetchProducts();
        }
        jPurchasesLog("IAB: retryFetchProducts: - END");
    }

    /**
     * The order follows the HashMap's iteration, not the order of purchase; the index must be
     * within [0, numTransactions()), or the array access throws.
     */
    public synchronized String transactionId(int index)
    {
        return mPurchases.keySet().toArray(new String[0])[index];
    }

    // Return true if a transaction has finished
    public synchronized boolean transactionReady(String product)
    {
        // With no record, whether never bought, claimed or removed by a sync, the product counts
        // as finished.
        PurchaseInfo pi = mPurchases.get(product);
        if (pi == null)
            return true;
        return !pi.inProgress;
    }

    // Return 1 if a transaction has been cancelled
    // Return 2 if a transaction has failed
    // Return 0 if a transaction is successful
    public synchronized int transactionResult(String product)
    {
        PurchaseInfo pi = mPurchases.get(product);
        jPurchasesLog("IAB: transaction result for " + product + ": " + pi);
        if (pi == null || pi.userCancel)
            return 1;
        if (pi.purchase == null)
            return 2;
        return 0;
    }

    // Can only be called if a transaction was successful
    // Returns Null if failed or cancelled or incomplete
    public synchronized String transactionReceipt(String product)
    {
        PurchaseInfo pi = mPurchases.get(product);
        if (pi == null || pi.purchase == null) return null;
        return pi.purchase.getOriginalJson();
    }

    // Can only be called if a transaction was successful
    // Returns Null if failed or cancelled or incomplete
    public synchronized String transactionSignature(String product)
    {
        PurchaseInfo pi = mPurchases.get(product);
        if (pi == null || pi.purchase == null) return null;
        return pi.purchase.getSignature();
    }

    // Can only be called if a transaction was successful
    // Returns Null if failed or cancelled or incomplete
    public synchronized String transactionPurchaseToken(String product)
    {
        PurchaseInfo pi = mPurchases.get(product);
        if (pi == null || pi.purchase == null) return null;
        return pi.purchase.getPurchaseToken();
    }

    /**
     * Same as getCurrency, including starting a fetch for a product never seen.
     */
    public synchronized String transactionCurrency(String product)
    {
        return getCurrency(product);
    }

    /**
     * Converts micros to units, so 1990000 micros gives 1.99f; it returns 0 when the product is
     * not loaded or has no one-time offer.
     */
    public synchronized float transactionPrice(String product)
    {
        ProductInfo productInfo = mProducts.get(product);
        if (productInfo == null || productInfo.fetching || productInfo.unknown || productInfo.details == null)
            return 0;

        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productInfo.details.getOneTimePurchaseOfferDetails();
        if (offerDetails == null)
        {
            return 0;
        }

        return (float) (offerDetails.getPriceAmountMicros() / 1e6);
    }

    /**
     * Removes the product's record and, when it holds a purchase, consumes it by its token so the
     * one-time product can be bought again; it does nothing until the state is READY.
     */
    public synchronized void claimTransaction(String product)
    {
        jPurchasesLog("IAB: claimTransaction: " + product);
        if (!canMakeAPICall())
        {
            jPurchasesLog("IAB: claimTransaction: can't claim yet, not ready");
            return;
        }

        PurchaseInfo pi = mPurchases.get(product);
        // The record is removed before the null check, so claiming also clears cancelled and
        // failed records; after this the caller sees no record whether or not the consume
        // succeeds.
        mPurchases.remove(product);

        if (pi == null || pi.purchase == null)
        {
            jPurchasesLog("IAB: claimTransaction: no purchase info found for product " + product);
            return;
        }

        final Purchase purchase = pi.purchase;

        // CLAIMING blocks fetches and purchases until the consume listener sets READY.
        SetState(State.CLAIMING);
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                jPurchasesLog("IAB: claimTransaction: consuming " + product + " " + pi);
                ConsumeResponseListener listener = (billingResult, purchaseToken) ->
                {
                    // READY is set on both success and failure, so a failed consume does not block
                    // later calls; the record is already gone, and a purchase still owned is found
                    // again by the next fetch.
                    SetState(State.READY);

                    jPurchasesLog("IAB: billingResult consumeAsync(...) responseCode = " + billingResult.getResponseCode() + " debugMessage = " + billingResult.getDebugMessage());
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        jPurchasesLog("IAB: claimTransaction: runOnUiThread: Finished claiming purchase: " + billingResult + " " + purchaseToken);
                    else
                        jPurchasesLog("IAB: claimTransaction: runOnUiThread: Error while consuming: " + billingResult.getDebugMessage());

                    jPurchasesLog("IAB: claimTransaction: runOnUiThread: End consumption flow.");
                };

                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                mBillingClient.consumeAsync(consumeParams, listener);
            }
        });
    }
}

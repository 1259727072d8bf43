// Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api): talks to the
// stand-in BillingService and answers every call through its listener on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";

        private ProductType() {}
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder() {}

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            pendingPurchases = params.oneTimeProducts;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This build asks only for a listener; Play Billing's build also throws when
         * enablePendingPurchases was never called.
         */
        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener, pendingPurchases);
        }
    }

    private static final Handler main = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener listener;
    private final boolean pendingPurchases;
    private BillingClientStateListener stateListener;
    private volatile boolean ready;
    private volatile boolean ended;

    private BillingClient(PurchasesUpdatedListener listener, boolean pendingPurchases) {
        this.listener = listener;
        this.pendingPurchases = pendingPurchases;
    }

    /**
     * The context is ignored in this stub; Play Billing's builder keeps it, and its build throws
     * when the context is null.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        this.stateListener = stateListener;
        main.post(() -> {
            if (ended) return;
            ready = BillingService.connect(this);
            stateListener.onBillingSetupFinished(ready ? ok()
                    : new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing service unavailable on device."));
        });
    }

    public void endConnection() {
        ended = true;
        ready = false;
        BillingService.disconnect(this);
    }

    void lost() {
        ready = false;
        BillingClientStateListener target = stateListener;
        main.post(target::onBillingServiceDisconnected);
    }

    /**
     * The activity is never used and no purchase screen opens: the BillingService Checkout decides
     * the outcome, while Play Billing shows its purchase UI over the activity.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        main.post(() -> {
            if (BillingService.owns(product.getProductId())) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null);
                return;
            }
            Purchase purchase = BillingService.checkout().pay(product);
            if (purchase == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING && !pendingPurchases) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Pending purchases are not enabled."), null);
            } else {
                BillingService.owned().add(purchase);
                listener.onPurchasesUpdated(ok(), Collections.singletonList(purchase));
            }
        });
        return ok();
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        main.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            if (!ready) {
                listener.onProductDetailsResponse(disconnected(), new QueryProductDetailsResult(found));
                return;
            }
            Map<String, ProductDetails> catalog = BillingService.catalog();
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = catalog.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) found.add(details);
            }
            listener.onProductDetailsResponse(ok(), new QueryProductDetailsResult(found));
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        main.post(() -> {
            if (!ready) {
                listener.onQueryPurchasesResponse(disconnected(), Collections.emptyList());
                return;
            }
            List<Purchase> purchases = new ArrayList<>();
            // Any type other than inapp gives an empty list here, while Play Billing returns the
            // owned subscriptions when subs is asked for.
            if (ProductType.INAPP.equals(params.productType)) purchases.addAll(BillingService.owned());
            listener.onQueryPurchasesResponse(ok(), purchases);
        });
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        main.post(() -> {
            if (!ready) {
                listener.onConsumeResponse(disconnected(), params.purchaseToken);
                return;
            }
            listener.onConsumeResponse(BillingService.consume(params.purchaseToken) ? ok()
                    : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user."), params.purchaseToken);
        });
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }
}

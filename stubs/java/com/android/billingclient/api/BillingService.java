// Stand-in for the Google Play store's billing service on the device, which the Play Billing
// library (com.android.billingclient.api) connects to. It serves the products of a catalog file,
// answers unpaid (a launched purchase flow ends as cancelled unless a Checkout says otherwise),
// keeps the owned purchases and consumes them. The catalog is the JSON file named by the system
// property billing.catalog, by default stubs/billing/catalog.json under the working directory.
package com.android.billingclient.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BillingService {
    /** Answers a launched purchase flow with a purchase, or null when the user leaves unpaid. */
    public interface Checkout {
        Purchase pay(ProductDetails product);
    }

    public static final String CATALOG_PROPERTY = "billing.catalog";
    private static final String DEFAULT_CATALOG = "stubs/billing/catalog.json";

    private static final List<BillingClient> connected = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static Checkout checkout = product -> null;
    private static boolean available = true;

    private BillingService() {}

    /** Going unavailable drops every connected client; while unavailable, connecting fails. */
    public static synchronized void setAvailable(boolean value) {
        available = value;
        if (!value) {
            for (BillingClient client : connected) client.lost();
            connected.clear();
        }
    }

    /** Null restores the unpaid answer. */
    public static synchronized void setCheckout(Checkout value) {
        checkout = value != null ? value : product -> null;
    }

    /** The purchases the user owns and has not consumed, as the store keeps them. */
    public static synchronized List<Purchase> owned() {
        return owned;
    }

    static synchronized boolean connect(BillingClient client) {
        if (available && !connected.contains(client)) connected.add(client);
        return available;
    }

    static synchronized void disconnect(BillingClient client) {
        connected.remove(client);
    }

    static synchronized Checkout checkout() {
        return checkout;
    }

    static synchronized boolean owns(String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) return true;
        }
        return false;
    }

    static synchronized boolean consume(String purchaseToken) {
        return owned.removeIf(purchase -> purchase.getPurchaseToken().equals(purchaseToken));
    }

    /** Reads the catalog file on each call, keyed by product id. */
    static Map<String, ProductDetails> catalog() {
        String path = System.getProperty(CATALOG_PROPERTY, DEFAULT_CATALOG);
        try {
            JSONArray items = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            Map<String, ProductDetails> catalog = new HashMap<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                catalog.put(item.getString("id"), new ProductDetails(item.getString("id"), item.getString("title"),
                        new ProductDetails.OneTimePurchaseOfferDetails(item.getLong("priceMicros"),
                                item.getString("currency"), item.getString("formattedPrice"))));
            }
            return catalog;
        } catch (IOException e) {
            throw new UncheckedIOException("billing catalog " + path, e);
        } catch (JSONException e) {
            throw new IllegalStateException("billing catalog " + path, e);
        }
    }
}

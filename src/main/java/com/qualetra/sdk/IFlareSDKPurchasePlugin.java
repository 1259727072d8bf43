/*
 * Implemented by plugins that report purchases, such as FacebookPlugin.
 */
package com.qualetra.sdk;

public interface IFlareSDKPurchasePlugin {
    void trackPurchase(double price, String currencyCode, String productId, int quantity);
}

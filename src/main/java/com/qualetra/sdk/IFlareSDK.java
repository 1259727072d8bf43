/*
 * Plugins receive the SDK under this interface as their platform user consumer; IncubationPlugin
 * calls setPlatformUser on it with the user it signed in as.
 */
package com.qualetra.sdk;

import com.qualetra.sdk.util.LogLevel;

import java.util.Map;

/**
 * The SDK's public calls: user identity, tracked events and purchases, and the user attributes
 * collected for tracking.
 */
public interface IFlareSDK {
    void setLogLevel(LogLevel logLevel);

    /**
     * Also called by plugins when they learn the user themselves, not only by the game.
     */
    void setPlatformUser(String platformUserId);

    void setGameUserId(String gameUserId);

    void trackEvent(String eventName);

    void trackEvent(String eventName, Map<String, Object> eventParameters);

    void trackPlayerLevel(int level);

    void trackTutorialStep(String tutorialStep);

    void trackTutorialCompleted();

    void trackPurchase(double price, String currencyCode, String productId, int quantity);

    void validateReceipt(String receipt, String productId, String sdkPrePurchaseBundle);

    boolean hasNewTrackingUserAttributes();

    Map<String, Object> getTrackingUserAttributes();

    String getSdkVersion();

    FlareSDKDebug getDebugInformation();
}

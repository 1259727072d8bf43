package com.qualetra.sdk;

/**
 * State kept for debugging: the platform user the SDK was last given.
 */
public class FlareSDKDebug {
    public volatile String platformUserId;
}

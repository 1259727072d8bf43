/*
 * Loads the SDK's JSON configuration from app assets, trying FlareSDK/flaresdk.json before
 * flaresdk.json, and wraps the text with the debug flag in a FlareSDKConfig.
 */
package com.qualetra.sdk;

import android.app.Application;

import com.qualetra.sdk.json.JSONAssetReader;
import com.qualetra.sdk.util.Logger;

import java.io.IOException;

public class FlareSDKConfigReader {
    private static final String LOG_TAG = "FlareSDKConfigReader";

    public static FlareSDKConfig getFlareSDKConfig(Application application, boolean debug) {
        return new FlareSDKConfig(application, readConfig(application), debug);
    }

    public static String readConfig(Application application) {
        try {
            return new JSONAssetReader(application.getAssets(), "FlareSDK/flaresdk.json").getJsonString();
        } catch (IOException notInFolder) {
            // Root-level fallback, tried only after the subfolder read throws.
            try {
                return new JSONAssetReader(application.getAssets(), "flaresdk.json").getJsonString();
            } catch (IOException notAtRoot) {
                Logger.error(LOG_TAG, "No configuration file found, aborting.");
                // Null here reaches getFlareSDKConfig unchecked, so FlareSDKConfig receives a null
                // config string.
                return null;
            }
        }
    }
}

package com.qualetra.sdk;

import android.app.Application;

/**
 * Builds the SDK for an application from its configuration JSON.
 */
public class FlareSDKBuilder {
    private final Application application;
    private final String configJson;

    public FlareSDKBuilder(Application application, String configJson) {
        this.application = application;
        this.configJson = configJson;
    }

    public IFlareSDK build() {
        return new FlareSDK(application, configJson);
    }
}

package com.qualetra.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;

/**
 * Base of every plugin FlareSDK loads. FlareSDK constructs it with the application, initializes it
 * with its config object and forwards the platform user and the activity callbacks; the callbacks
 * do nothing unless a plugin overrides them.
 */
public abstract class FlareSDKPlugin implements Application.ActivityLifecycleCallbacks {
    protected final Application application;
    protected IFlareSDK platformUserConsumer;
    protected IFlareSDKUserAttributesProvider userAttributesProvider;

    public FlareSDKPlugin(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * config is the plugin's object from the SDK config, or null when it has none. Returning false
     * drops the plugin.
     */
    public abstract boolean initialize(Map<String, Object> config);

    /**
     * The name the plugin's config object is found under.
     */
    public String getPluginName() {
        return getClass().getSimpleName();
    }

    public void setPlatformUser(String platformUserId) {
    }

    /**
     * The SDK to tell when the plugin learns the platform user itself.
     */
    public void setPlatformUserConsumer(IFlareSDK platformUserConsumer) {
        this.platformUserConsumer = platformUserConsumer;
    }

    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
        this.userAttributesProvider = userAttributesProvider;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

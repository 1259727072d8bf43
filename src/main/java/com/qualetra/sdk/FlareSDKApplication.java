/*
 * Application subclass that registers QueuingLifecycleCallbacks in onCreate, before any SDK
 * exists, then builds the SDK on a single background thread. Once built, the SDK is published to a
 * static volatile field, and a task posted to the main thread hands it to the queuing callbacks as
 * their delegate.
 */
package com.qualetra.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FlareSDKApplication extends Application {

    private static final String LOG_TAG = "FlareSDKApplication";

    private QueuingLifecycleCallbacks lifecycleBuffer;
    /**
     * Volatile so the background thread's write is visible to other threads; it stays null if the
     * config cannot be read.
     */
    public static volatile IFlareSDK flare_sdk_instance;
    protected final ExecutorService singleThreadExecutor_ = Executors.newSingleThreadExecutor();

    public ExecutorService singleThreadExecutor() {
        return singleThreadExecutor_;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lifecycleBuffer = new QueuingLifecycleCallbacks();
        this.registerActivityLifecycleCallbacks(lifecycleBuffer);
        initializeFlareSdkAsync(this);
    }

    public void initializeFlareSdkAsync(Application application) {
        // if we have already constructed the SDK singleton, do nothing anymore
        if (flare_sdk_instance != null) {
            return;
        }

        // move construction work to the background
        singleThreadExecutor_.execute(() -> {
            // fetch configuration from the application context
            String configJson = FlareSDKConfigReader.readConfig(application);
            // On a missing config nothing is published, and the lifecycle buffer never receives a
            // delegate.
            if (configJson == null) {
                Log.e(LOG_TAG, "Couldn't load configuration, FlareSDK cannot be initialized.");
                return;
            }

            final IFlareSDK sdk = new FlareSDKBuilder(application, configJson).build();

            flare_sdk_instance = sdk;

            // Posted to the main looper so setDelegate runs on the main thread. The cast requires
            // the built SDK to implement ActivityLifecycleCallbacks, as FlareSDK does.
            new Handler(Looper.getMainLooper()).post(
                    () -> lifecycleBuffer.setDelegate((Application.ActivityLifecycleCallbacks) sdk, true)
            );
        });
    }
}

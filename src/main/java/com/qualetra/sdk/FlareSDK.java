/*
 * Sets up the SDK facade. The constructor starts the logger, reads the config and picks the log
 * level. At DEBUG it logs the app's signing key hashes, then reflectively builds the plugins from
 * PLUGIN_CLASSES and keeps only those whose initialize succeeds. Public calls (platform user,
 * events, purchases and activity lifecycle callbacks) then fan out to the kept plugins in load
 * order. The UserAttributesPlugin is cached in a field and handed to plugins loaded after it as
 * their attributes provider.
 */
package com.qualetra.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.qualetra.sdk.facebookplugin.FacebookPlugin;
import com.qualetra.sdk.incubationplugin.IncubationPlugin;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;
import com.qualetra.sdk.util.DefaultLogConfig;
import com.qualetra.sdk.util.ILogConfig;
import com.qualetra.sdk.util.LogLevel;
import com.qualetra.sdk.util.LogcatPrinter;
import com.qualetra.sdk.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlareSDK implements IFlareSDK, Application.ActivityLifecycleCallbacks {

    /**
     * Array order is load order. UserAttributesPlugin comes first, so it is cached before the
     * later plugins are given it as provider; any entry not assignable to FlareSDKPlugin is
     * skipped without a log.
     */
    private static final Class[] PLUGIN_CLASSES = {
            UserAttributesPlugin.class,
            FacebookPlugin.class,
            IncubationPlugin.class,
    };

    private static final String LOG_TAG = "FlareSDK";
    private static final String KEY_CONFIG_LOG_LEVEL = "logLevel";
    private static final String KEY_CONFIG_PURCHASE_TRACKING_ENABLED = "purchaseTrackingEnabled";
    private static final String KEY_EVENT_PLAYER_LEVEL = "PlayerLevel";
    private static final String KEY_EVENT_PLAYER_LEVEL_LEVEL = "level";
    private static final String KEY_EVENT_TUTORIAL_STEP = "TutorialStep";
    private static final String KEY_EVENT_TUTORIAL_STEP_TUTORIAL_ID = "tutorial_id";
    private static final String KEY_EVENT_TUTORIAL_COMPLETED = "TutorialFinished";

    /**
     * Static, so every FlareSDK instance shares it: setPlatformUser writes into it and
     * getDebugInformation returns this same object.
     */
    private static final FlareSDKDebug debugInformation = new FlareSDKDebug();

    /**
     * Holds only plugins whose initialize returned true, in PLUGIN_CLASSES order; every fan-out
     * loop below walks this list.
     */
    protected final List<FlareSDKPlugin> availablePlugins;
    private final FlareSDKConfig sdkConfig;
    private LogLevel logLevel;
    private DefaultLogConfig logConfig;
    /**
     * Stays null unless UserAttributesPlugin loads and initializes; every use below checks for
     * null first.
     */
    private UserAttributesPlugin userAttributesPlugin;

    public FlareSDK(Application application, String sdkConfigJson) {
        availablePlugins = new ArrayList<>();
        // Read once, then passed to the logger, the config and the log level fallback so all three
        // agree on staging versus live.
        boolean stagingEnvironment = FlareSDKStagingEnvironmentReader.isStagingEnvironment(application);

        // Must run before initLogLevelOverride, which dereferences logConfig, and before the
        // startup log below.
        initLogger(stagingEnvironment);

        sdkConfig = new FlareSDKConfig(application, sdkConfigJson, stagingEnvironment);
        // Needs both sdkConfig and logConfig set, and must run before logSignatures, which reads
        // logLevel.
        initLogLevelOverride(stagingEnvironment);
        Logger.info(LOG_TAG, String.format("FlareSDK %s initializing for environment: %s", getSdkVersion(), (stagingEnvironment) ? "staging" : "live"));

        logSignatures(application);
        loadPlugins(application);

        // Runs after every plugin has loaded; it is skipped if UserAttributesPlugin was disabled,
        // failed to construct or failed to initialize.
        if (userAttributesPlugin != null) {
            userAttributesPlugin.postInitialization();
        }
    }

    private void initLogger(boolean stagingEnvironment) {
        logConfig = new DefaultLogConfig();
        Logger.init(stagingEnvironment);
        Logger.setLogConfig(logConfig);
        Logger.addPrinter(new LogcatPrinter());
    }

    private void initLogLevelOverride(boolean stagingEnvironment) {
        try {
            // The setting is upper-cased, so "debug" maps to DEBUG; any exception, such as valueOf
            // rejecting a name that is not a LogLevel constant, falls through to the build-level
            // default.
            logLevel = LogLevel.valueOf(sdkConfig.getStringSetting(KEY_CONFIG_LOG_LEVEL).toUpperCase());
            logConfig.setLogLevel(logLevel);
        } catch (Exception e) {
            // The fallback only reads a level for this tag from logConfig and does not call
            // setLogLevel on it.
            logLevel = logConfig.getLogLevel(
                    stagingEnvironment ? ILogConfig.BuildConfigLevel.DEBUG : ILogConfig.BuildConfigLevel.RELEASE,
                    LOG_TAG
            );
        }
    }

    private void logSignatures(Application application) {
        // Runs only when the level chosen in the constructor is exactly DEBUG; a later setLogLevel
        // call does not trigger it.
        if (logLevel == LogLevel.DEBUG) {
            try {
                PackageInfo info = application.getPackageManager().getPackageInfo(
                        application.getApplicationContext().getPackageName(),
                        PackageManager.GET_SIGNATURES);

                if (info != null && info.signatures != null) {

                    for (Signature signature : info.signatures) {
                        // "SHA" resolves to SHA-1 in the Java security API. Each signature is
                        // hashed on its own, and Base64.DEFAULT ends the encoded string with a
                        // newline.
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(signature.toByteArray());
                        String sign = Base64.encodeToString(md.digest(), Base64.DEFAULT);

                        Logger.debug(LOG_TAG, "KeyHash: " + sign);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.warn(LOG_TAG, "Couldn't fetch signature from PackageManager.", e);
            } catch (NoSuchAlgorithmException e) {
                Logger.warn(LOG_TAG, "There seems to be a problem with the runtime MessageDigest setup.", e);
            }
        }
    }

    private void loadPlugins(Application application) {
        for (Class pluginClass : PLUGIN_CLASSES) {
            String pluginName = pluginClass.getSimpleName();
            if (FlareSDKPlugin.class.isAssignableFrom(pluginClass)) {
                // Only optional plugins check the config, keyed by simple class name; other
                // plugins are always attempted.
                if (IFlareSDKOptionalPlugin.class.isAssignableFrom(pluginClass) && !sdkConfig.isPluginEnabled(pluginName)) {
                    Logger.info(LOG_TAG, String.format("%s is skipped because it is not enabled in config", pluginName));
                    continue;
                }

                FlareSDKPlugin plugin = null;
                ReflectiveOperationException exception = null;
                try {
                    // Each plugin needs a constructor taking exactly an Application; the
                    // reflective failures caught below are logged and that plugin is skipped.
                    Constructor<FlareSDKPlugin> pluginConstructor = pluginClass.getDeclaredConstructor(Application.class);
                    plugin = pluginConstructor.newInstance(application);
                } catch (NoSuchMethodException | InstantiationException | InvocationTargetException | IllegalAccessException e) {
                    exception = e;
                }
                // Past this check plugin is non-null, because newInstance either returned an
                // object or an exception was captured.
                if (exception != null) {
                    Logger.warn(LOG_TAG, "Couldn't load plugin: " + pluginName, exception);
                    continue;
                }

                // The config is looked up by getPluginName(), while the enable check above uses
                // the simple class name. A plugin whose initialize returns false is dropped
                // without a log.
                if (plugin.initialize(sdkConfig.configForPlugin(plugin.getPluginName()))) {
                    plugin.setPlatformUserConsumer(this);
                    // At this point the field holds only plugins assigned earlier in the loop.
                    // UserAttributesPlugin itself receives null here, and later plugins receive
                    // it, or null if it did not load.
                    plugin.setUserAttributesProvider(userAttributesPlugin);
                    Logger.info("FlareSDKInit", "Plugin loaded: " + pluginName);
                    // Assigned before being added to the list, so the next loop iteration already
                    // sees the cached reference.
                    assignPlugin(plugin);
                    availablePlugins.add(plugin);
                }
            }
        }
    }

    /**
     * assign a successfully initialized plugin as a specific type of plugin
     * <p>
     * e.g. cache the reference to be used at later time calling back
     */
    private void assignPlugin(FlareSDKPlugin plugin) {
        // Exact class equality, so a subclass of UserAttributesPlugin would not be cached.
        if (UserAttributesPlugin.class.equals(plugin.getClass())) {
            this.userAttributesPlugin = (UserAttributesPlugin) plugin;
        }
    }

    @Override
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        // Also changes the Logger's shared config, not just this field.
        Logger.getLogConfig().setLogLevel(logLevel);
    }

    @Override
    public void setPlatformUser(String platformUserId) {
        Logger.info(LOG_TAG, "setPlatformUser: " + platformUserId);
        // Recorded in the static debug info before any plugin is called, so it is kept even if
        // every plugin throws.
        debugInformation.platformUserId = platformUserId;
        for (FlareSDKPlugin plugin : availablePlugins) {
            // Each plugin is isolated: a thrown exception is logged as text only and the remaining
            // plugins are still called.
            try {
                plugin.setPlatformUser(platformUserId);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void setGameUserId(String gameUserId) {
        // No plugin receives this call; it only logs a warning.
        handleUnimplementedMethod("setGameUserId");
    }

    @Override
    public void trackEvent(String eventName) {
        // The parameter map passes through as null to every event plugin.
        trackEvent(eventName, null);
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> eventParameters) {
        // Only IFlareSDKEventPlugin plugins receive events. These calls are not wrapped in
        // try/catch, so an exception propagates to the caller and later plugins are not called.
        for (FlareSDKPlugin plugin : availablePlugins) {
            if (!(plugin instanceof IFlareSDKEventPlugin)) {
                continue;
            }

            ((IFlareSDKEventPlugin) plugin).trackEvent(eventName, eventParameters);
        }
    }

    @Override
    public void trackPlayerLevel(int level) {
        Map<String, Object> params = new HashMap<>();
        // For example, trackPlayerLevel(5) sends "PlayerLevel" with {"level": 5}, the int
        // autoboxed to Integer.
        params.put(KEY_EVENT_PLAYER_LEVEL_LEVEL, level);
        trackEvent(KEY_EVENT_PLAYER_LEVEL, params);
    }

    @Override
    public void trackTutorialStep(String tutorialStep) {
        Map<String, Object> params = new HashMap<>();
        // For example, trackTutorialStep("intro") sends "TutorialStep" with {"tutorial_id":
        // "intro"}.
        params.put(KEY_EVENT_TUTORIAL_STEP_TUTORIAL_ID, tutorialStep);
        trackEvent(KEY_EVENT_TUTORIAL_STEP, params);
    }

    @Override
    public void trackTutorialCompleted() {
        // Sent with no parameters, so plugins receive a null map.
        trackEvent(KEY_EVENT_TUTORIAL_COMPLETED);
    }

    @Override
    public void trackPurchase(double price, String currencyCode, String productId, int quantity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            if (!(plugin instanceof IFlareSDKPurchasePlugin)) {
                continue;
            }

            // Checked per plugin: a purchase plugin needs its own config entry with the
            // purchaseTrackingEnabled flag set. A missing entry or flag skips that plugin alone.
            Map<String, Object> pluginConfig = sdkConfig.configForPlugin(plugin.getPluginName());
            if (pluginConfig == null || !FlareSDKUtil.isOptionalConfigFlagSet(pluginConfig, KEY_CONFIG_PURCHASE_TRACKING_ENABLED)) {
                // purchase tracking is not configured, do not log
                continue;
            }

            ((IFlareSDKPurchasePlugin) plugin).trackPurchase(price, currencyCode, productId, quantity);
        }
    }

    @Override
    public void validateReceipt(String receipt, String productId, String sdkPrePurchaseBundle) {
        // All three arguments are ignored; only a warning is logged.
        handleUnimplementedMethod("validateReceipt");
    }

    @Override
    public boolean hasNewTrackingUserAttributes() {
        // The field is null when UserAttributesPlugin did not load; there are no attributes then.
        return userAttributesPlugin != null && userAttributesPlugin.hasNewTrackingUserAttributes();
    }

    @Override
    public Map<String, Object> getTrackingUserAttributes() {
        // Returns a new empty map when the plugin is absent, so callers never receive null from
        // here.
        return userAttributesPlugin != null ? userAttributesPlugin.getTrackingUserAttributes() : new HashMap<String, Object>();
    }

    @Override
    public String getSdkVersion() {
        // A hard-coded string that also appears in the constructor's startup log line.
        return "1";
    }

    @Override
    public FlareSDKDebug getDebugInformation() {
        // Returns the shared static object, not a copy, so callers see later platform-user
        // updates.
        return debugInformation;
    }

    /*
        Activity callbacks, forwarded to every loaded plugin
     */

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Each plugin gets its own try/catch. Only e.toString() is logged, without a stack trace,
        // and the loop goes on to the next plugin; the callbacks below follow the same pattern.
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityCreated(activity, savedInstanceState);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityStarted(activity);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityResumed(activity);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityPaused(activity);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityStopped(activity);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivitySaveInstanceState(activity, outState);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (FlareSDKPlugin plugin : availablePlugins) {
            try {
                plugin.onActivityDestroyed(activity);
            } catch (Exception e) {
                Logger.warn(LOG_TAG, e.toString());
            }
        }
    }

    /*
        Non implementation
     */
    private void handleUnimplementedMethod(String method) {
        // The method name is put in the message so callers can tell which call had no effect.
        Logger.warn(LOG_TAG, "This method (" + method + ") has no effect in the current FlareSDK mode");
    }

    /**
     * Upper-cases the name before valueOf, so "warn" works like "WARN". A name with no LogLevel
     * constant throws IllegalArgumentException, which is not caught here.
     */
    private void setLogLevel(String logLevel) {
        setLogLevel(LogLevel.valueOf(logLevel.toUpperCase()));
    }

}

/*
 * Tests FlareSDK: reading its config, choosing which plugins to load, turning tracking calls into
 * Facebook app events, switching purchase tracking on or off, reporting changed user attributes,
 * setting log levels, and replaying activity callbacks through QueuingLifecycleCallbacks. Facebook
 * calls are seen as log lines under the AppEventsLogger tag, and events() parses them. Logs build
 * up during a test, so a later SDK instance's events come after those of earlier ones.
 */
package com.qualetra.sdk;

import static com.qualetra.sdk.FlareSDKTesting.app;
import static com.qualetra.sdk.FlareSDKTesting.logs;
import static com.qualetra.sdk.FlareSDKTesting.shippedConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.qualetra.sdk.facebookplugin.FacebookPlugin;
import com.qualetra.sdk.incubationplugin.IncubationPlugin;
import com.qualetra.sdk.userattributesplugin.UserAttributesPlugin;
import com.qualetra.sdk.util.ILogConfig;
import com.qualetra.sdk.util.LogLevel;
import com.qualetra.sdk.util.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlareSDKTest {
    /**
     * The log tag under which the Facebook event calls appear.
     */
    private static final String FB = "AppEventsLogger";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = app();
    }

    /**
     * Keeps the order of availablePlugins, so assertions on the list also check the loading order.
     */
    private static List<Class<?>> loaded(FlareSDK sdk) {
        List<Class<?>> classes = new ArrayList<>();
        sdk.availablePlugins.forEach(plugin -> classes.add(plugin.getClass()));
        return classes;
    }

    @Test
    public void readsTheShippedConfigAndLoadsItsPlugins() throws Exception {
        // The boolean picks the live or the debug config, which differ at least in their log
        // level.
        FlareSDKConfig live = FlareSDKConfigReader.getFlareSDKConfig(app, false);
        assertEquals("info", live.getStringSetting("logLevel"));
        assertEquals("debug", FlareSDKConfigReader.getFlareSDKConfig(app, true).getStringSetting("logLevel"));
        assertEquals("zgs", live.configForPlugin("IncubationPlugin").get("gameId"));
        // UserAttributesPlugin has no entry in the config but is still loaded below, so it needs
        // no config.
        assertNull(live.configForPlugin("UserAttributesPlugin"));

        FlareSDK sdk = new FlareSDK(app, shippedConfig(app));
        assertEquals(List.of(UserAttributesPlugin.class, FacebookPlugin.class, IncubationPlugin.class), loaded(sdk));
        assertTrue(logs("FlareSDKInit").contains("Plugin loaded: IncubationPlugin"));
    }

    @Test
    public void skipsDisabledAndUnconfiguredPlugins() {
        FlareSDK sdk = new FlareSDK(app, "{\"logLevel\": \"info\", \"plugins\": {\"FacebookPlugin\": {\"enabled\": false},"
                + " \"IncubationPlugin\": {\"enabled\": true, \"gameId\": \"zgs\"}}}");
        assertEquals(List.of(UserAttributesPlugin.class), loaded(sdk));
        assertTrue(logs("FlareSDK").contains("FacebookPlugin is skipped because it is not enabled in config"));

        // A config that is not JSON loads only the plugins that need none.
        assertEquals(List.of(UserAttributesPlugin.class), loaded(new FlareSDK(app, "[1, 2")));
        assertEquals(List.of(UserAttributesPlugin.class), loaded(new FlareSDK(app, null)));
    }

    @Test
    public void mapsEventsToFacebookAppEvents() throws Exception {
        FlareSDK sdk = new FlareSDK(app, shippedConfig(app));
        sdk.trackPlayerLevel(5);
        sdk.trackTutorialStep("intro");
        sdk.trackTutorialCompleted();
        // Three calls give two events: the tutorial step maps to nothing, level 5 becomes
        // fb_level=5, and completion adds fb_success=1.
        assertEquals(List.of("fb_mobile_level_achieved {fb_level=5}", "fb_mobile_tutorial_completion {fb_success=1}"), events());

        // An empty mapping passes name and parameters through; entries that are not objects, or
        // whose name is not a string, map nothing.
        sdk = new FlareSDK(app, "{\"plugins\": {\"FacebookPlugin\": {\"enabled\": true, \"eventMapping\":"
                + " {\"Shop\": {}, \"Quest\": \"q\", \"Boss\": {\"name\": 7}, \"Win\": {\"name\": \"fb_win\"}}}}}");
        sdk.trackEvent("Shop", Map.of("item", "sword"));
        sdk.trackEvent("Quest", Map.of("id", "q1"));
        sdk.trackEvent("Boss");
        sdk.trackEvent("Win", Map.of("round", 3));
        // The first two events come from the previous SDK in this test, so only entries 2 and 3
        // belong to this mapping. Quest and Boss added nothing.
        assertEquals(List.of("Shop {item=sword}", "fb_win {round=3}"), events().subList(2, 4));
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (String line : logs(FB)) {
            // Cuts off the 9 characters of "logEvent " and everything from " app=", keeping the
            // name and its parameters.
            if (line.startsWith("logEvent ")) events.add(line.substring(9, line.indexOf(" app=")));
        }
        return events;
    }

    @Test
    public void tracksPurchasesOnlyWhereSwitchedOn() throws Exception {
        new FlareSDK(app, shippedConfig(app)).trackPurchase(0.99, "EUR", "gems", 2);
        // The shipped config switches purchase tracking on. The amount is the value, and the
        // product, currency and count are parameters.
        assertEquals(List.of("fb_mobile_purchase value=0.99 {fb_content_id=gems, fb_currency=EUR, fb_num_items=2}"), events());

        new FlareSDK(app, "{\"plugins\": {\"FacebookPlugin\": {\"enabled\": true, \"purchaseTrackingEnabled\": false}}}")
                .trackPurchase(1, "EUR", "gems", 1);
        new FlareSDK(app, "{\"plugins\": {\"FacebookPlugin\": {\"enabled\": true}}}").trackPurchase(1, "EUR", "gems", 1);
        // Both a setting of false and a missing setting mean no purchase event, so the count stays
        // at the one event from above.
        assertEquals(1, events().size());
    }

    @Test
    public void reportsUserAttributesOnlyWhenTheyChanged() {
        UserAttributesPlugin plugin = new UserAttributesPlugin(app);
        // The plugin initializes without a config and starts with nothing new to report.
        assertTrue(plugin.initialize(null));
        assertFalse(plugin.hasNewTrackingUserAttributes());
        plugin.updateUserAttributes(Collections.singletonMap("level", 1));
        assertTrue(plugin.hasNewTrackingUserAttributes());
        assertEquals(1, plugin.getTrackingUserAttributes().get("level"));
        // Reading the attributes clears the flag. An update with the same value does not set it
        // again, while a changed value does.
        assertFalse(plugin.hasNewTrackingUserAttributes());
        plugin.updateUserAttributes(Collections.singletonMap("level", 1));
        assertFalse(plugin.hasNewTrackingUserAttributes());
        plugin.updateUserAttributes(Collections.singletonMap("level", 2));
        assertTrue(plugin.hasNewTrackingUserAttributes());

        // Without an app version the plugin does not load, and the SDK has no attributes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "";
        FlareSDK sdk = new FlareSDK(app, null);
        assertFalse(sdk.hasNewTrackingUserAttributes());
        assertTrue(sdk.getTrackingUserAttributes().isEmpty());
    }

    @Test
    public void logsFromTheConfiguredLevelOn() {
        // "Warn" in the config sets the threshold to warning, so the info line is dropped.
        // setLogLevel then replaces the level as the process runs.
        FlareSDK sdk = new FlareSDK(app, "{\"logLevel\": \"Warn\"}");
        Logger.info("Levels", "info");
        Logger.warn("Levels", "warn");
        sdk.setLogLevel(LogLevel.ERROR);
        Logger.warn("Levels", "hidden");
        Logger.error("Levels", "error");
        sdk.setLogLevel(LogLevel.DEBUG);
        Logger.debug("Levels", "debug");
        assertEquals(List.of("warn", "error", "debug"), logs("Levels"));

        // An unknown level leaves the build's default: WARN for a live (release) build.
        new FlareSDK(app, "{\"logLevel\": \"loud\"}");
        // RELEASE is passed because the level is left at the release build's default.
        assertEquals(LogLevel.WARN, Logger.getLogConfig().getLogLevel(ILogConfig.BuildConfigLevel.RELEASE, "Levels"));
    }

    @Test
    public void replaysEarlierActivityCallbacksToTheSdk() throws Exception {
        FlareSDK sdk = new FlareSDK(app, shippedConfig(app));
        // The activity is only built, not created, so the callbacks below come from the test
        // alone.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        QueuingLifecycleCallbacks buffer = new QueuingLifecycleCallbacks();
        buffer.onActivityResumed(activity);
        // A callback before a delegate is set reaches nothing yet.
        assertFalse(logs(FB).contains("activateApp android.app.Activity"));
        buffer.setDelegate(sdk, true);
        buffer.onActivityPaused(activity);
        // The last two entries show the buffered resume reaching the SDK before the pause that
        // followed setDelegate.
        assertEquals(List.of("activateApp android.app.Activity", "deactivateApp android.app.Activity"),
                logs(FB).subList(logs(FB).size() - 2, logs(FB).size()));
    }
}

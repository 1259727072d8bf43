/*
 * Checks that JFlareSDK, which reaches the SDK only through the static
 * FlareSDKApplication.flare_sdk_instance, forwards tracking calls to the Facebook and Firebase
 * plugins and to a test gateway server. Each test installs a fresh FlareSDK built from the shipped
 * config into that static slot, and restores the previous instance afterwards. Setup resumes an
 * activity and waits for the SDK to get a platform user ID. It then looks up that user on the
 * gateway, where events and attributes arrive asynchronously and are awaited.
 */
package com.fenvolia.flaresdk;

import static com.qualetra.sdk.FlareSDKTesting.app;
import static com.qualetra.sdk.FlareSDKTesting.await;
import static com.qualetra.sdk.FlareSDKTesting.gateway;
import static com.qualetra.sdk.FlareSDKTesting.logs;
import static com.qualetra.sdk.FlareSDKTesting.shippedConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.qualetra.gateway.IncubationGatewayServer;
import com.qualetra.sdk.FlareSDK;
import com.qualetra.sdk.FlareSDKApplication;
import com.qualetra.sdk.IFlareSDK;
import com.qualetra.sdk.util.ILogConfig;
import com.qualetra.sdk.util.LogLevel;
import com.qualetra.sdk.util.Logger;
import com.qualetra.zgs.ZGILib;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JFlareSDKTest {
    private IFlareSDK previous;
    private FlareSDK sdk;
    private JFlareSDK flare;
    private IncubationGatewayServer.User user;

    @Before
    public void setUp() throws Exception {
        Application app = app();
        // Saves the static instance so tearDown can put it back for later tests.
        previous = FlareSDKApplication.flare_sdk_instance;
        sdk = new FlareSDK(app, shippedConfig(app));
        FlareSDKApplication.flare_sdk_instance = sdk;
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        flare = new JFlareSDK(activity);
        // Clears the ID so the await below waits for an ID produced by this resume.
        sdk.getDebugInformation().platformUserId = null;
        sdk.onActivityResumed(activity);
        await(() -> sdk.getDebugInformation().platformUserId != null);
        user = gateway().user(sdk.getDebugInformation().platformUserId);
    }

    @After
    public void tearDown() {
        FlareSDKApplication.flare_sdk_instance = previous;
    }

    @Test
    public void trackingIdAndProgressReachThePluginsAndAnalytics() throws Exception {
        String id = sdk.getDebugInformation().platformUserId;
        flare.setTrackingID("");
        flare.setTrackingID(id);
        // Across setup and these two calls, exactly two setUserID lines carry the platform ID.
        assertEquals(2, logs("AppEventsLogger").stream().filter(line -> line.equals("setUserID " + id)).count());

        flare.trackTutorialComplete(false);
        flare.trackTutorialComplete(true);
        flare.trackLevelAchieved(4);
        // Only the successful tutorial reaches Firebase. The gateway receives one event per
        // successful call, in call order: first the tutorial, then the level.
        assertEquals(1, logs("FirebaseAnalytics").stream().filter(line -> line.startsWith("logEvent tutorial_complete {}")).count());
        assertTrue(logs("AppEventsLogger").stream().anyMatch(line -> line.startsWith("logEvent fb_mobile_tutorial_completion {fb_success=1}")));
        assertTrue(logs("AppEventsLogger").stream().anyMatch(line -> line.startsWith("logEvent fb_mobile_level_achieved {fb_level=4}")));
        await(() -> user.events.size() == 2);
        assertEquals(List.of("TutorialFinished", "PlayerLevel"), user.events);
    }

    @Test
    public void aLevelTrackedAfterTheEnginesTrackingIdReachesTheGatewayUnderThatId() throws Exception {
        flare.setTrackingID("player-42");
        flare.trackLevelAchieved(6);
        IncubationGatewayServer gateway = gateway();
        // Once the engine has set its own tracking ID, the level reaches the gateway under
        // "player-42" rather than under the platform ID.
        await(() -> gateway.user("player-42") != null && gateway.user("player-42").events.contains("PlayerLevel"));
    }

    @Test
    public void handsTheUserAttributesToTheEngine() throws Exception {
        ZGILib.ensureLoaded();
        await(() -> user.attributes.containsKey("client_version"));
        JSONObject attributes = new JSONObject(flare.getUserAttributes());
        assertEquals("1.7.57", attributes.getString("client_version"));
        assertEquals("Android", attributes.getString("device_platform"));
        flare.requestUserAttributes();

        // With no SDK instance, the attributes come back as "" and a tracked level only writes a
        // log line.
        FlareSDKApplication.flare_sdk_instance = null;
        assertEquals("", flare.getUserAttributes());
        flare.trackLevelAchieved(9);
        assertTrue(logs("JFlareSDK.java").contains("public void trackLevelAchieved(int level) -> flare_sdk_instance is null"));
    }

    @Test
    public void setsTheSdkLogLevelFromItsResource() {
        flare.onCreate(null);
        // The level comes from a resource read during onCreate. It is checked for the release
        // build config.
        assertEquals(LogLevel.ERROR, Logger.getLogConfig().getLogLevel(ILogConfig.BuildConfigLevel.RELEASE, "FlareSDK"));
    }
}

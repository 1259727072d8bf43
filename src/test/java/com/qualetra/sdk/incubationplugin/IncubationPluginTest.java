/*
 * Checks, against the shared local gateway, how the SDK signs a player in when an activity
 * resumes, keeps the credentials in the plugin's preferences, and sends events tracked before and
 * after sign-in. setUp takes the app after its own SDK build has settled, with those preferences
 * cleared, so each test starts as a first launch. signIn clears the debug user id and waits for it
 * to be set again, which is how each test knows that a sign-in finished.
 */
package com.qualetra.sdk.incubationplugin;

import static com.qualetra.sdk.FlareSDKTesting.app;
import static com.qualetra.sdk.FlareSDKTesting.await;
import static com.qualetra.sdk.FlareSDKTesting.gateway;
import static com.qualetra.sdk.FlareSDKTesting.logs;
import static com.qualetra.sdk.FlareSDKTesting.shippedConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.qualetra.gateway.IncubationGatewayServer;
import com.qualetra.sdk.FlareSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IncubationPluginTest {
    private Application app;
    private IncubationGatewayServer gateway;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        app = app();
        gateway = gateway();
        activity = Robolectric.buildActivity(Activity.class).get();
    }

    /** Builds the SDK from the shipped config, resumes an activity and waits for the sign-in. */
    private FlareSDK signIn(FlareSDK sdk) throws InterruptedException {
        // Cleared first so the wait below can only end on a user id set by this resume, not on one
        // left from an earlier sign-in.
        sdk.getDebugInformation().platformUserId = null;
        sdk.onActivityResumed(activity);
        await(() -> sdk.getDebugInformation().platformUserId != null);
        return sdk;
    }

    private SharedPreferences kept() {
        return app.getSharedPreferences("com.qualetra.sdk.incubationplugin", Application.MODE_PRIVATE);
    }

    @Test
    public void registersAndSendsWhatWasTrackedBefore() throws Exception {
        FlareSDK sdk = new FlareSDK(app, shippedConfig(app));
        // Tracked before any user exists; the test expects it to be held and sent after sign-in,
        // as the first of the two events asserted below.
        sdk.trackTutorialStep("intro");
        String user = signIn(sdk).getDebugInformation().platformUserId;
        assertEquals(user, kept().getString("platformUserId", null));

        sdk.trackPlayerLevel(2);
        IncubationGatewayServer.User registered = gateway.user(user);
        // Events and device attributes reach the gateway asynchronously, so the test waits for
        // both before asserting; checking at once would race the upload.
        await(() -> registered.events.size() == 2 && registered.attributes.containsKey("device_platform"));
        assertEquals(List.of("TutorialStep", "PlayerLevel"), registered.events);
        assertEquals("1.7.57", registered.attributes.get("client_version"));
    }

    @Test
    public void logsInWithKeptCredentialsAndRegistersAnewWhenRefused() throws Exception {
        String user = signIn(new FlareSDK(app, shippedConfig(app))).getDebugInformation().platformUserId;
        // A second SDK built on the same preferences is expected to log in with the kept
        // credentials and get the same user, not register a new one.
        assertEquals(user, signIn(new FlareSDK(app, shippedConfig(app))).getDebugInformation().platformUserId);

        // A wrong kept password makes the gateway refuse the login; the expected outcome is a
        // fresh registration whose id replaces the kept one.
        kept().edit().putString("password", "wrong").commit();
        String next = signIn(new FlareSDK(app, shippedConfig(app))).getDebugInformation().platformUserId;
        assertNotEquals(user, next);
        assertEquals(next, kept().getString("platformUserId", null));
    }

    @Test
    public void signsInOnTheNextResumeWhenTheGatewayWasDown() throws Exception {
        // Starting and stopping a gateway yields a port address with nothing listening, so the
        // SDK's first sign-in cannot connect.
        IncubationGatewayServer down = IncubationGatewayServer.start(0);
        String url = down.baseUrl();
        down.stop();
        // Swaps the shared gateway's address in the config for the dead one, leaving the rest of
        // the shipped config as it is.
        FlareSDK sdk = new FlareSDK(app, shippedConfig(app).replace(gateway.baseUrl(), url));
        sdk.getDebugInformation().platformUserId = null;
        sdk.onActivityResumed(activity);
        // That resume only fails and logs; the gateway comes up after this line, so the successful
        // sign-in below must come from a later resume.
        await(() -> logs("IncubationPlugin").contains("gateway not reached, signing in again on the next resume"));

        IncubationGatewayServer up = IncubationGatewayServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        signIn(sdk);
        up.stop();
    }
}

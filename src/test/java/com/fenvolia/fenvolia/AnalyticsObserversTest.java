/*
 * Checks that each analytics wrapper turns lifecycle and tracking calls into the right log lines,
 * read back per tag from Robolectric's ShadowLog. The first test drives a real game activity and
 * sends the tracking calls through its LifecycleDispatcher, so they fan out to every observer. The
 * other tests build one wrapper at a time and check its own rules. These include waiting for a
 * tracking ID, dropping failed tutorials, choosing events from a payload, and mapping consent
 * flags.
 */
package com.fenvolia.fenvolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenvolia.analytics.JAppsFlyer;
import com.fenvolia.analytics.JFacebook;
import com.fenvolia.analytics.JTune;
import com.qualetra.zgs.JAdjustMediator;
import com.qualetra.zgs.ZGIActivity;
import com.qualetra.zgs.ZGILib;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsObserversTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Tune needs its application-level init before any JTune is built. The advertiser ID given
        // here is the one expected later in Tune's purchase JSON.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JTune.applicationInit(activity.getApplication(), "YOUR_TUNE_ADVERTISER_ID", "YOUR_TUNE_CONVERSION_KEY");
        // Clears the lines logged while the activity and Tune were being set up. Tests that expect
        // an empty log for a tag then see only their own calls.
        ShadowLog.reset();
    }

    /**
     * Joins every message logged under the tag, one per line, so tests can search or count across
     * all calls. An unused tag gives "".
     */
    private static String log(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /**
     * Counts occurrences of a literal substring. Pattern.quote is needed because the searched
     * parts hold regex characters such as "{" and "(". The -1 limit keeps trailing empty pieces:
     * "a x b x" split on "x" gives ["a ", " b ", ""], so 3 - 1 = 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void gameActivityLifecycleAndDispatcherCallsReachEveryObserver() throws Exception {
        ZGILib.ensureLoaded();
        // The marker file is created in the no-backup directory before the game activity is built,
        // so that activity finds it already there.
        new File(activity.getNoBackupFilesDir(), "intro_cinematic_played_v1").createNewFile();
        ActivityController<ZGIActivity> game = Robolectric.buildActivity(ZGIActivity.class).create().start();
        LifecycleDispatcher lifecycle = game.get().jlifecycle();
        // FlareSDK logs some of the same Facebook events; without it, those seen here are JFacebook's.
        lifecycle.Remove(game.get().jflaresdk);
        // Lifecycle calls reach the observers in order through the activity's task sequencer.
        AtomicBoolean resumed = new AtomicBoolean();
        // This observer only records that onResume arrived. The loop below uses that flag to tell
        // when the sequencer has delivered the resume to the observers.
        lifecycle.Add(new LifecycleObserver() {
            @Override
            public void onResume() {
                resumed.set(true);
            }
        });
        game.postCreate(null).resume().visible();
        // Polls up to 2000 times. Each round sleeps 5 ms and advances the main looper 5 ms. It
        // stops as soon as the resume is seen. If the resume never arrives, the loop just ends and
        // the assertions below fail.
        for (int i = 0; i < 2000 && !resumed.get(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        // The ID is set first so the Tune purchase below carries "user_id":"user-1".
        lifecycle.setTrackingID("user-1");
        lifecycle.trackTutorialComplete(true);
        lifecycle.trackLevelAchieved(7);
        lifecycle.trackPurchase("gems", 2.5f, "EUR");
        // The same 2.5 EUR purchase, sent as a raw JSON payload. Adjust expects it as its pgscwn
        // event with revenue=2.5 currency=EUR.
        lifecycle.trackEvent("inAppPurchase", "{\"Revenue\":2.5,\"currency\":\"EUR\"}");
        game.pause().stop();
        // Runs the queued pause and stop callbacks before destroy. This lets Tune's "activity
        // stop" and Facebook's deactivateApp reach the log.
        shadowOf(Looper.getMainLooper()).idle();
        game.destroy();

        String appsFlyer = log("AppsFlyer");
        assertTrue(appsFlyer.contains("event af_tutorial_completion {af_success=1}"));
        assertTrue(appsFlyer.contains("event af_level_achieved {af_level=7}"));
        assertTrue(appsFlyer.contains("event af_purchase {af_content_id=gems, af_currency=EUR, af_revenue=2.5}"));
        String tune = log("Tune");
        // The purchase JSON joins three sources: the item and price from trackPurchase, the
        // advertiser ID from applicationInit, and the user from setTrackingID. Quantity is 1, so
        // unit_price and revenue are both 2.5.
        for (String part : new String[] {"activity start", "activity resume", "activity stop",
                "{\"name\":\"tutorial_complete\"", "{\"name\":\"level_achieved\",\"level\":7",
                "{\"name\":\"purchase\",\"event_items\":[{\"item\":\"gems\",\"quantity\":1,\"unit_price\":2.5,"
                        + "\"revenue\":2.5}],\"revenue\":2.5,\"currency_code\":\"EUR\",\"advertiser_id\":\"YOUR_TUNE_ADVERTISER_ID\","
                        + "\"user_id\":\"user-1\"}"}) {
            // The part is passed as the assertion message, so a failure names the missing line.
            assertTrue(part, tune.contains(part));
        }
        assertTrue(log("GameAnalytics").contains("session start gameKey=YOUR_GAMEANALYTICS_GAME_KEY"));
        String adjust = log("Adjust");
        assertTrue(adjust.contains("session appToken=YOUR_ADJUST_APP_TOKEN environment=production"));
        assertTrue(adjust.contains("event pgscwn revenue=2.5 currency=EUR "));
        // Facebook's lines are logged under the AppEventsLogger tag. The activity's class name
        // appears in both the activate and deactivate lines.
        String facebook = log("AppEventsLogger");
        for (String part : new String[] {"activateApp com.qualetra.zgs.ZGIActivity",
                "logEvent fb_mobile_tutorial_completion {fb_success=1}", "logEvent fb_mobile_level_achieved {fb_level=7}",
                "logEvent fb_mobile_purchase value=2.5 {fb_content_id=gems, fb_currency=EUR, fb_num_items=1}",
                "deactivateApp com.qualetra.zgs.ZGIActivity"}) {
            assertTrue(part, facebook.contains(part));
        }
    }

    @Test
    public void facebookLogsAFailedTutorialToo() {
        JFacebook facebook = new JFacebook(activity);
        facebook.onResume();
        facebook.trackTutorialComplete(false);
        assertTrue(log("AppEventsLogger").contains("logEvent fb_mobile_tutorial_completion {fb_success=0}"));
    }

    @Test
    public void appsFlyerStartsOnceOnTheFirstNonEmptyIdAndDropsFailedTutorials() {
        // Before any non-empty ID, the level, the empty ID and the purchase must log nothing at
        // all under AppsFlyer.
        JAppsFlyer appsFlyer = new JAppsFlyer(activity, "YOUR_APPSFLYER_DEV_KEY");
        appsFlyer.trackLevelAchieved(3);
        appsFlyer.setTrackingID("");
        appsFlyer.trackPurchase("gems", 2.5f, "EUR");
        assertEquals("", log("AppsFlyer"));

        // The first non-empty ID starts tracking, launches and logs af_login, once each. The
        // second ID must never show up in the log.
        appsFlyer.setTrackingID("user-1");
        appsFlyer.setTrackingID("user-2");
        // The failed tutorial is dropped. Only the successful one appears, with af_success=1.
        appsFlyer.trackTutorialComplete(false);
        appsFlyer.trackTutorialComplete(true);
        String log = log("AppsFlyer");
        assertEquals(1, count(log, "start tracking"));
        assertEquals(1, count(log, "launch customerUserId=user-1"));
        assertEquals(1, count(log, "event af_login {} customerUserId=user-1"));
        assertEquals(1, count(log, "event af_tutorial_completion {af_success=1}"));
        assertFalse(log.contains("user-2"));
    }

    @Test
    public void tuneForwardsStartAndStopButMeasuresOnlyAfterAnId() {
        JTune tune = new JTune(activity);
        // The start is forwarded at once. The resume is held back, and no session or conversion is
        // logged until a non-empty ID arrives.
        tune.onStart();
        tune.onResume();
        tune.setTrackingID("");
        tune.trackLevelAchieved(3);
        String before = log("Tune");
        assertTrue(before.contains("activity start"));
        assertFalse(before.contains("resume"));
        assertFalse(before.contains("session"));
        assertFalse(before.contains("conversion"));

        // The held-back resume is logged once, and the session carries the advertiser and user. Of
        // the tutorial calls, only the successful one becomes a conversion. The level tracked
        // before the ID is not replayed, so the total conversion count is exactly 1.
        tune.setTrackingID("user-1");
        tune.trackTutorialComplete(false);
        tune.trackTutorialComplete(true);
        tune.onStop();
        String after = log("Tune");
        assertEquals(1, count(after, "activity resume"));
        assertEquals(1, count(after, "session {\"advertiser_id\":\"YOUR_TUNE_ADVERTISER_ID\",\"user_id\":\"user-1\"}"));
        assertEquals(1, count(after, "conversion {\"name\":\"tutorial_complete\""));
        assertEquals(1, count(after, "conversion"));
        assertTrue(after.contains("activity stop"));
    }

    @Test
    public void gameAnalyticsStartsOnCreateNotOnConstruction() {
        // Construction alone logs nothing. The session starts with the given game key only when
        // onCreate runs.
        JGameAnalytics gameAnalytics = new JGameAnalytics(activity, "YOUR_GAME_KEY", "YOUR_SECRET_KEY");
        assertEquals("", log("GameAnalytics"));
        gameAnalytics.onCreate(null);
        assertTrue(log("GameAnalytics").contains("session start gameKey=YOUR_GAME_KEY"));
    }

    @Test
    public void adjustSendsListedEventsOnlyWithRevenueFromAFullPayload() {
        JAdjustMediator adjust = new JAdjustMediator(activity);
        // Five calls go in, and exactly three event lines come out. Two listed events are sent
        // with callback parameters only. The purchase is sent with revenue 1.5, and its payload
        // currency "EURO" comes out as USD.
        adjust.trackEvent("level_up", "{\"Revenue\":1.5,\"currency\":\"EUR\"}");
        adjust.trackEvent("", "");
        adjust.trackEvent("login", "");
        adjust.trackEvent("ad_revenue", "{\"Revenue\":0.5}");
        adjust.trackEvent("inAppPurchase", "{\"Revenue\":1.5,\"currency\":\"EURO\"}");
        String log = log("Adjust");
        assertEquals(3, count(log, "event "));
        assertTrue(log.contains("event ek962h callbackParameters="));
        assertTrue(log.contains("event m1k37o callbackParameters="));
        assertTrue(log.contains("event pgscwn revenue=1.5 currency=USD "));
    }

    @Test
    public void adjustAddsTheGameUserIdBeforeSendingItsEvent() {
        JAdjustMediator adjust = new JAdjustMediator(activity);
        // The first call has no game_user_id in its payload. Splitting on the event name gives
        // three pieces: text before the first event, text between the two events, and text after
        // the second. Only the last piece must hold the ID as a callback parameter.
        adjust.trackEvent("game_user_id", "{}");
        adjust.trackEvent("game_user_id", "{\"game_user_id\":\"user-42\"}");
        String[] events = log("Adjust").split("event nfi4u3");
        assertEquals(3, events.length);
        assertFalse(events[1].contains("user-42"));
        assertTrue(events[2].contains("callbackParameters={game_user_id=user-42}"));
    }

    @Test
    public void adjustSendsConsentsAsGoogleDmaOptions() {
        JAdjustMediator adjust = new JAdjustMediator(activity);
        // Trace: (true, false, true) gives personalization 1, user data 0, eea 1. (false, true,
        // false) gives 0, 1, 0. So the second flag drives ad_user_data. The first and third drive
        // ad_personalization and eea. Each call logs the options with enabled=true.
        adjust.SetConsents(true, false, true);
        adjust.SetConsents(false, true, false);
        String log = log("Adjust");
        assertTrue(log.contains("enabled=true granularOptions={google_dma={ad_personalization=1, ad_user_data=0, eea=1}}"));
        assertTrue(log.contains("enabled=true granularOptions={google_dma={ad_personalization=0, ad_user_data=1, eea=0}}"));
    }
}

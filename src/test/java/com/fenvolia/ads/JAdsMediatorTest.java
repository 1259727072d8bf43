/*
 * Drives the ad mediator inside a game activity built by Robolectric. setUp loads the engine
 * library, marks the intro cinematic as played, builds the activity, adds an observer that records
 * tracked events, and creates an EngineLog that collects engine calls. Each test calls init and
 * the ad methods, then inspects engine calls, dialogs, logs and tracked events. Between steps it
 * either runs the main looper with idle() or waits in real time with await().
 */
package com.fenvolia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenvolia.fenvolia.LifecycleObserver;
import com.garsavan.ads.GarsavanAds;
import com.qualetra.zgs.EngineLog;
import com.qualetra.zgs.ZGIActivity;
import com.qualetra.zgs.ZGILib;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The ad services are one per process, so once any test has initialized them they stay so; the
 * commands test, which needs them uninitialized first, sorts first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JAdsMediatorTest {
    private ActivityController<ZGIActivity> game;
    private ZGIActivity activity;
    private JAdsMediator mediator;
    /**
     * Filled by the observer added in setUp, with one "name value" string per tracked event.
     */
    private final List<String> tracked = new ArrayList<>();
    private EngineLog engine;

    @Before
    public void setUp() throws Exception {
        ZGILib.ensureLoaded();
        // The start-up screen skips its intro cinematic, which needs a real surface, once it has played.
        new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "intro_cinematic_played_v1").createNewFile();
        game = Robolectric.buildActivity(ZGIActivity.class).setup();
        activity = game.get();
        mediator = activity.jadsmediator;
        // The observer is added after setup, so it sees only events tracked from here on.
        activity.jlifecycle().Add(new LifecycleObserver() {
            @Override
            public void trackEvent(String eventName, String value) {
                tracked.add(eventName + " " + value);
            }
        });
        // Native tasks queued while the activity started are run before the EngineLog is created.
        activity.jfenvolia.runNativeTasks();
        engine = new EngineLog();
    }

    @After
    public void tearDown() {
        // failLoads is static, so it is reset after every test, including failing ones, or later
        // tests would see failed loads.
        GarsavanAds.failLoads = false;
        // A game left running would go on posting its start-up screen's progress into the next test.
        game.close();
    }

    @Test
    public void commandsAnswerAndTheDebuggerNeedsTheSdk() {
        // Before init, the debugger command and an unknown command both return false, while the
        // four logging switches already return true.
        assertFalse(mediator.executeCommand("show_mediation_debugger"));
        assertFalse(mediator.executeCommand("no_such_command"));
        assertTrue(mediator.executeCommand("disable_creative_debugger"));
        assertTrue(mediator.executeCommand("enable_ads_mediator_verbose_logging"));
        assertTrue(mediator.executeCommand("enable_garsavan_logging"));
        assertTrue(mediator.executeCommand("enable_zgs_ads_logging"));

        mediator.init("player-1");
        idle();
        // The init log line shows that init has run before the debugger command is tried again.
        assertTrue(ShadowLog.getLogsForTag("fenvolia").stream().anyMatch(l -> l.msg.startsWith("JAdsMediator: public void init")));
        assertTrue(mediator.executeCommand("show_mediation_debugger"));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failingLoadRetriesWithDoublingDelay() throws Exception {
        GarsavanAds.failLoads = true;
        mediator.init("player-1");
        // Traced delays: the first failure sets 2000 ms, the next one sets 4000 ms after at least
        // two seconds of real time, and a success resets the delay to 1000 ms.
        await(() -> loadDelay() == 2000);
        long start = System.nanoTime();
        await(() -> loadDelay() == 4000);
        // 2_000_000_000 ns is the 2000 ms delay that must pass before the next failure doubles it.
        assertTrue(System.nanoTime() - start >= 2_000_000_000L);

        GarsavanAds.failLoads = false;
        await(() -> loadDelay() == 1000);
        assertTrue(mediator.isVideoRewardAdAvailable("shop"));
    }

    @Test
    public void initReportsTheGroupToTheEngine() {
        mediator.init("player-1");
        // A second mediator with another user checks that player-1 and player-2 are reported in
        // different groups, HOLDOUT and TRIAL.
        new JAdsMediator(activity).init("player-2");
        idle();

        String calls = engineCalls();
        // The block is matched as one string, so the order of the lines and every flag value are
        // checked together.
        assertTrue(calls, calls.contains("garsavanInitCompleted result(HOLDOUT)\nzgijni: garsavanInitCompleted userId(player-1)\n"
            + "zgijni: garsavanInitCompleted(garsavanFailed=false, garsavanThrew=false, usingGarsavan=true, appLovinThrew=false, "
            + "loadThrew=false, shouldShowAdsBeforeLaunch=true, hasUserConsent=false, doNotSell=true)\n"
            + "zgijni: garsavanInitCompleted garsavanException(N/A)"));
        assertTrue(calls, calls.contains("garsavanInitCompleted result(TRIAL)\nzgijni: garsavanInitCompleted userId(player-2)"));
    }

    @Test
    public void rewardedAdPlaysConfirmsAndPaysRevenue() throws Exception {
        mediator.init("player-2");
        await(() -> mediator.isVideoRewardAdAvailable("shop"));

        mediator.playVideoRewardAd("shop");
        idle();
        Dialog screen = ShadowDialog.getLatestDialog();
        assertTrue(screen.isShowing());
        assertTrue(mediator.isShowingAd());
        // While the ad shows, the placement is not yet confirmed; confirmation comes only after
        // Close.
        assertFalse(engineCalls().contains("videoPlacementConfirmed"));

        find(screen.getWindow().getDecorView(), "Close").performClick();
        idle();
        assertFalse(screen.isShowing());
        assertFalse(mediator.isShowingAd());
        assertTrue(engineCalls().contains("zgijni: videoPlacementConfirmed(shop)\nzgijni: resumeSoundAfterAd()\n"));
        // Revenue is checked in two places: an ad_impression log entry with value 0.01, and
        // exactly one tracked ad_revenue event.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("logEvent ad_impression")
            && l.msg.contains("ad_platform=garsavan") && l.msg.contains("instance_name=shop") && l.msg.contains("value=0.01")));
        assertEquals(List.of("ad_revenue {\"Revenue\": \"0.01\", \"currency\": \"USD\"}"), tracked);

        // A new ad loads after the close, so the placement becomes available again.
        await(() -> mediator.isVideoRewardAdAvailable("shop"));
    }

    @Test
    public void throwDuringInitReportsNoAds() {
        // A null user id makes init throw a NullPointerException with the message userId, which is
        // reported as NO_ADS together with the exception text.
        mediator.init(null);
        idle();
        String calls = engineCalls();
        assertTrue(calls, calls.contains("garsavanInitCompleted result(NO_ADS)"));
        assertTrue(calls, calls.contains("garsavanThrew=true, usingGarsavan=false, appLovinThrew=false, loadThrew=false, shouldShowAdsBeforeLaunch=false"));
        assertTrue(calls, calls.contains("garsavanInitCompleted garsavanException(java.lang.NullPointerException: userId)"));

        // No ads for the life of the mediator: a later init does nothing.
        mediator.init("player-2");
        idle();
        // Counting the pieces split at "result(" compares how many results were reported; equal
        // counts mean the second init reported none.
        assertEquals(calls.split("result\\(").length, engineCalls().split("result\\(").length);
        assertFalse(mediator.isVideoRewardAdAvailable("shop"));
    }

    /** What the engine was called with so far in this test, once its queued calls have run. */
    private String engineCalls() {
        activity.jfenvolia.runNativeTasks();
        return engine.calls();
    }

    private long loadDelay() {
        try {
            // Reads the private retry delay by reflection. A missing field fails the test as an
            // AssertionError instead of a checked exception.
            Field field = JAdsMediator.class.getDeclaredField("mCurrentLoadDelayInMilliseconds");
            field.setAccessible(true);
            return field.getLong(mediator);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // idleFor moves the main looper's clock 300 ms ahead and runs the tasks that fall due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Waits in real time (the load delays run on the mediator's own thread), moving the main looper on. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The 15-second limit turns a condition that never holds into a "timed out" failure
        // instead of a hung test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Each pass sleeps 20 ms of real time and moves the looper 50 ms, so work posted to
            // the main thread from the background gets run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static Button find(View view, String text) {
        // Searches depth-first and returns the first Button whose text equals the label, or null
        // when the tree has none.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

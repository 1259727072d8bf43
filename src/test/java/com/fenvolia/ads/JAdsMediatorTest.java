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

import com.fenvolia.fenvolia.JFenvolia;
import com.fenvolia.fenvolia.LifecycleObserver;
import com.garsavan.ads.GarsavanAds;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The ad services are one per process, so once any test has initialized them they stay so; the
 * commands test, which needs them uninitialized first, sorts first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JAdsMediatorTest {
    private ZGIActivity activity;
    private JAdsMediator mediator;
    private final List<String> tracked = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ZGILib.ensureLoaded();
        // The start-up screen skips its intro cinematic, which needs a real surface, once it has played.
        new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "intro_cinematic_played_v1").createNewFile();
        activity = Robolectric.buildActivity(ZGIActivity.class).setup().get();
        mediator = activity.jadsmediator;
        activity.jlifecycle().Add(new LifecycleObserver() {
            @Override
            public void trackEvent(String eventName, String value) {
                tracked.add(eventName + " " + value);
            }
        });
        engineCalls();
    }

    @After
    public void tearDown() {
        GarsavanAds.failLoads = false;
    }

    @Test
    public void commandsAnswerAndTheDebuggerNeedsTheSdk() {
        assertFalse(mediator.executeCommand("show_mediation_debugger"));
        assertFalse(mediator.executeCommand("no_such_command"));
        assertTrue(mediator.executeCommand("disable_creative_debugger"));
        assertTrue(mediator.executeCommand("enable_ads_mediator_verbose_logging"));
        assertTrue(mediator.executeCommand("enable_garsavan_logging"));
        assertTrue(mediator.executeCommand("enable_zgs_ads_logging"));

        mediator.init("player-1");
        idle();
        assertTrue(ShadowLog.getLogsForTag("fenvolia").stream().anyMatch(l -> l.msg.startsWith("JAdsMediator: public void init")));
        assertTrue(mediator.executeCommand("show_mediation_debugger"));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failingLoadRetriesWithDoublingDelay() throws Exception {
        GarsavanAds.failLoads = true;
        mediator.init("player-1");
        await(() -> loadDelay() == 2000);
        long start = System.nanoTime();
        await(() -> loadDelay() == 4000);
        assertTrue(System.nanoTime() - start >= 2_000_000_000L);

        GarsavanAds.failLoads = false;
        await(() -> loadDelay() == 1000);
        assertTrue(mediator.isVideoRewardAdAvailable("shop"));
    }

    @Test
    public void initReportsTheGroupToTheEngine() throws Exception {
        mediator.init("player-1");
        JAdsMediator second = new JAdsMediator(activity);
        second.init("player-2");
        idle();

        List<Runnable> calls = engineCalls();
        assertEquals(2, calls.size());
        assertEquals("HOLDOUT", arg(calls.get(0), "initCase"));
        assertEquals("player-1", arg(calls.get(0), "userId"));
        assertEquals(true, arg(calls.get(0), "usingGarsavan"));
        assertEquals(true, arg(calls.get(0), "shouldShowAdsBeforeLaunch"));
        assertEquals("N/A", arg(calls.get(0), "safeGarsavanException"));
        assertEquals("TRIAL", arg(calls.get(1), "initCase"));
    }

    @Test
    public void rewardedAdPlaysConfirmsAndPaysRevenue() throws Exception {
        mediator.init("player-2");
        await(() -> mediator.isVideoRewardAdAvailable("shop"));
        engineCalls();

        mediator.playVideoRewardAd("shop");
        idle();
        Dialog screen = ShadowDialog.getLatestDialog();
        assertTrue(screen.isShowing());
        assertTrue(mediator.isShowingAd());

        find(screen.getWindow().getDecorView(), "Close").performClick();
        idle();
        assertFalse(screen.isShowing());
        assertFalse(mediator.isShowingAd());
        List<String> names = new ArrayList<>();
        for (Runnable call : engineCalls()) names.add(call.getClass().getEnclosingMethod().getName());
        assertEquals(List.of("onAdRewarded", "resumeAudioAfterAd"), names);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("logEvent ad_impression")
            && l.msg.contains("ad_platform=garsavan") && l.msg.contains("instance_name=shop") && l.msg.contains("value=0.01")));
        assertEquals(List.of("ad_revenue {\"Revenue\": \"0.01\", \"currency\": \"USD\"}"), tracked);

        await(() -> mediator.isVideoRewardAdAvailable("shop"));
    }

    @Test
    public void throwDuringInitReportsNoAds() throws Exception {
        mediator.init(null);
        idle();
        List<Runnable> calls = engineCalls();
        assertEquals(1, calls.size());
        assertEquals("NO_ADS", arg(calls.get(0), "initCase"));
        assertEquals(true, arg(calls.get(0), "garsavanThrew"));
        assertEquals(false, arg(calls.get(0), "shouldShowAdsBeforeLaunch"));
        assertEquals("java.lang.NullPointerException: userId", arg(calls.get(0), "safeGarsavanException"));

        // No ads for the life of the mediator: a later init does nothing.
        mediator.init("player-2");
        idle();
        assertTrue(engineCalls().isEmpty());
        assertFalse(mediator.isVideoRewardAdAvailable("shop"));
    }

    /** The calls queued for the engine since the last look; they are then run as the engine would. */
    @SuppressWarnings("unchecked")
    private List<Runnable> engineCalls() throws Exception {
        Field queue = JFenvolia.class.getDeclaredField("native_thread_queue_");
        queue.setAccessible(true);
        List<Runnable> calls = new ArrayList<>((List<Runnable>) queue.get(null));
        activity.jfenvolia.runNativeTasks();
        return calls;
    }

    private static Object arg(Runnable call, String name) throws Exception {
        Field field = call.getClass().getDeclaredField("val$" + name);
        field.setAccessible(true);
        return field.get(call);
    }

    private long loadDelay() {
        try {
            Field field = JAdsMediator.class.getDeclaredField("mCurrentLoadDelayInMilliseconds");
            field.setAccessible(true);
            return field.getLong(mediator);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Waits in real time (the load delays run on the mediator's own thread), moving the main looper on. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static Button find(View view, String text) {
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

/*
 * Starts the game activity under Robolectric on Wi-Fi with the intro cinematic marked as played,
 * waits until the engine log shows initialization with five caskets, and then checks the
 * activity's bridges: touch forwarding, video holding touches back, haptics, lifecycle fan-out to
 * observers, and the back-to-close flow. Engine calls are seen only through EngineLog, which reads
 * the text the engine side prints. pump sleeps 5 ms and advances the main looper by 5 ms, so work
 * on other threads and work posted to the UI both move forward between checks.
 */
package com.qualetra.zgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvolia.fenvolia.LifecycleDispatcher;
import com.fenvolia.fenvolia.LifecycleObserver;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class ZGIActivityTest {
    private final EngineLog engine = new EngineLog();
    private ActivityController<ZGIActivity> controller;
    private ZGIActivity activity;

    @Before
    public void setUp() throws Exception {
        // An asset pack store property, set before the activity is built and cleared in tearDown
        // so it does not carry over to other tests.
        System.setProperty("pad.store.stepMillis", "0");
        Application app = RuntimeEnvironment.getApplication();
        // Reports an active Wi-Fi connection in place of Robolectric's default mobile data, so the
        // asset pack store does not see a metered network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A later launch: the cinematic played before, so the packs are all that stands before the game.
        new File(app.getNoBackupFilesDir(), "intro_cinematic_played_v1").createNewFile();
        controller = Robolectric.buildActivity(ZGIActivity.class).setup();
        activity = controller.get();
        // Holds setUp until the engine reports init with 5 caskets, so every test starts with the
        // game initialized; EngineLog fails the test after 500 pumps otherwise.
        engine.await("init(5 caskets)", this::pump);
    }

    @After
    public void tearDown() {
        System.clearProperty("pad.store.stepMillis");
        controller.close();
    }

    private boolean pump() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        return true;
    }

    private ZGIGLView gameView() {
        // The game view is expected to be the first child of the content frame; the cast fails the
        // test if it is something else.
        return (ZGIGLView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void theGameViewOpensWithTheDeliveredCasketPaths() {
        // The casket paths are expected under the app's data directory, the parent of filesDir.
        assertTrue(engine.calls().contains("init casket(" + activity.getFilesDir().getParent()));
        assertTrue(engine.calls().contains("world_b.casket)"));
        // Called only for its cast, which fails if the content holds no game view.
        gameView();
    }

    @Test
    public void touchesReachTheEngineAndVideoHoldsThemBack() {
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 12, 34, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 12, 34, 0));
        engine.await("touchEnded(12.0, 34.0, 0)", this::pump);
        assertTrue(engine.calls().contains("touchBegan(12.0, 34.0, 0)"));

        // While the video plays, the down at 56,78 is held back; the video stops before the
        // matching up, and the test expects neither half to reach the engine while the next down
        // at 90,12 does.
        activity.jfenvolia.playVideo("assets/intro.mp4", false);
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_DOWN, 56, 78, 0));
        activity.jfenvolia.stopVideo();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, 56, 78, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_DOWN, 90, 12, 0));
        engine.await("touchBegan(90.0, 12.0, 0)", this::pump);
        assertTrue("touches made under the video never reach the game", !engine.calls().contains("56.0, 78.0"));
    }

    @Test
    public void onlyHapticEventsWithAnEffectVibrate() {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // The test expects event 5 to map to no effect, leaving the vibrator off, and event 1 to
        // start it.
        activity.jhaptic.vibrate(5);
        assertFalse(vibrator.isVibrating());
        activity.jhaptic.vibrate(1);
        assertTrue(vibrator.isVibrating());
    }

    /**
     * Records each lifecycle callback by name so tests can compare exact order and count.
     */
    private static final class Recorder extends LifecycleObserver {
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override public void onCreate(Bundle savedInstanceState) { calls.add("create"); }
        @Override public void onResume() { calls.add("resume"); }
        @Override public void onPause() { calls.add("pause"); }
        @Override public void onStop() { calls.add("stop"); }
        @Override public void onDestroy() { calls.add("destroy"); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("result " + requestCode); }
    }

    private void pumpUntil(Recorder recorder, String... calls) {
        // Pumps until enough calls arrive, then 20 more rounds so that an extra or duplicate call
        // also shows up in the comparison.
        for (int i = 0; i < 200 && recorder.calls.size() < calls.length; i++) pump();
        for (int i = 0; i < 20; i++) pump();
        assertEquals(List.of(calls), recorder.calls);
    }

    @Test
    public void lifecycleReachesObserversAndStaleResumesAreDropped() {
        Recorder recorder = new Recorder();
        activity.jlifecycle().Add(recorder);
        // Added twice; the single pause and resume expected below mean a duplicate add does not
        // double the calls.
        activity.jlifecycle().Add(recorder);
        controller.pause().resume();
        pumpUntil(recorder, "pause", "resume");

        recorder.calls.clear();
        // Pause, resume and pause in a row: the resume in between is expected to be dropped as
        // stale, leaving two pauses.
        controller.pause().resume().pause();
        pumpUntil(recorder, "pause", "pause");

        recorder.calls.clear();
        controller.resume();
        pumpUntil(recorder, "resume");
        recorder.calls.clear();
        activity.startActivityForResult(new Intent(activity, ZGIActivity.class), 7);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The request code 7 is passed through to observers, so the result is recorded as "result
        // 7".
        pumpUntil(recorder, "result 7");

        recorder.calls.clear();
        // After destroy the activity exposes no dispatcher, yet observers are still expected to
        // get destroy followed by the queued pause and stop.
        controller.pause().stop().destroy();
        assertNull(activity.jlifecycle());
        pumpUntil(recorder, "destroy", "pause", "stop");
    }

    @Test
    public void aCreateStillQueuedWhenTheActivityPausesReachesObservers() {
        Recorder recorder = new Recorder();
        LifecycleDispatcher lifecycle = new LifecycleDispatcher(activity);
        lifecycle.Add(recorder);
        CountDownLatch busy = new CountDownLatch(1);
        // A blocking background step keeps the activity's sequencer busy, so the create and pause
        // dispatched below queue behind it.
        activity.sequencer().submitMixed(UiTaskSequencer.bg(busy::await));
        lifecycle.onCreate(null);
        lifecycle.onPause();
        busy.countDown();
        // Pause is delivered before create, and the queued create is expected to reach the
        // observer anyway rather than be dropped.
        pumpUntil(recorder, "pause", "create");
    }

    @Test
    public void backAsksTheEngineThenSavesAndCloseEndsTheActivity() {
        activity.onBackPressed();
        engine.await("save()", this::pump);
        // The engine is asked about back before the save happens.
        assertTrue(engine.calls().indexOf("onBackPressed()") < engine.calls().indexOf("save()"));
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) pump();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to close the game?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button is the one that closes the game here; the activity is then expected
        // to finish.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) pump();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity is expected to release the engine.
        engine.await("release()", this::pump);
    }
}

/*
 * Tests the sequencer that runs steps against one activity. Sequences run in submission order, UI
 * steps on the main thread and background steps off it, and a sequence stops when short-circuited
 * or when its activity finishes. Each test submits from the main thread, then pumps the
 * Robolectric main looper in small steps, sleeping briefly each time so background steps on other
 * threads can progress, until the expected log entries appear. The log is a copy-on-write list
 * because both threads add to it.
 */
package com.qualetra.zgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiTaskSequencerTest {
    private final List<String> log = new CopyOnWriteArrayList<>();
    private Activity activity;
    private UiTaskSequencer sequencer;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sequencer = new UiTaskSequencer(activity, 2);
    }

    private static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of a 5 ms sleep plus 16 ms of looper time, roughly two seconds of real
        // time, before the final assert fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the whole span whatever happens, for tests that must show something did not happen
     * within it.
     */
    private static void pumpFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void sequencesRunInOrderWithUiStepsOnTheMainThread() throws Exception {
        Thread main = Thread.currentThread();
        // Each step logs a different word if it ran on the wrong thread, so a thread mix-up shows
        // in the list comparison below.
        sequencer.submitMixed(
                UiTaskSequencer.ui(a -> log.add(Thread.currentThread() == main ? "ui1" : "ui1 off main")),
                UiTaskSequencer.bg(() -> log.add(Thread.currentThread() != main ? "bg" : "bg on main")),
                UiTaskSequencer.ui(a -> log.add("ui2")));
        sequencer.submit(a -> log.add("next1"), a -> log.add("next2"));
        // The expected order puts the plain runnable before its UI step, and both after the two
        // sequences submitted earlier.
        sequencer.submitBeforeStart(() -> log.add("warm"), a -> log.add("after warm"));
        // Seven entries: three from the mixed sequence and two from each of the other two.
        pumpUntil(() -> log.size() == 7);
        assertEquals(List.of("ui1", "bg", "ui2", "next1", "next2", "warm", "after warm"), log);
    }

    @Test
    public void shortCircuitCancelsOnlyTheRunningSequence() throws Exception {
        CountDownLatch inBackground = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        sequencer.submitMixed(
                UiTaskSequencer.bg(() -> { inBackground.countDown(); release.await(); }),
                UiTaskSequencer.ui(a -> log.add("cancelled step")));
        sequencer.submit(a -> log.add("queued sequence"));
        // Waits until the background step is inside its body, so the short-circuit lands while
        // that sequence runs, not before it starts.
        inBackground.await();
        sequencer.shortCircuit();
        // Released only after the short-circuit; the test expects the UI step behind the blocked
        // one to be skipped while the queued sequence still runs.
        release.countDown();
        pumpUntil(() -> log.contains("queued sequence"));
        assertEquals(List.of("queued sequence"), log);
    }

    @Test
    public void aFinishingActivityStopsTheSequence() throws Exception {
        // Finishing the activity inside the first step is expected to keep the second step from
        // running; pumpFor gives it 200 ms to appear if it would.
        sequencer.submit(a -> { log.add("first"); a.finish(); }, a -> log.add("second"));
        pumpUntil(() -> log.contains("first"));
        pumpFor(200);
        assertEquals(List.of("first"), log);
    }

    @Test
    public void waitingCallsRunOnTheMainThreadAndShutdownRefusesWork() throws Exception {
        try {
            // Called on the main thread, which is the thread that would run the task, so waiting
            // would deadlock; the test expects an IllegalStateException instead.
            sequencer.runUiTaskAndWait(0, (UiTaskSequencer.UiTask) a -> log.add("never"));
            fail("the main thread must not wait on itself");
        } catch (IllegalStateException expected) {
        }
        Thread main = Thread.currentThread();
        AtomicReference<Object> result = new AtomicReference<>();
        // From another thread the call blocks until the main looper runs the task; the task
        // returns the activity only when it ran on the main thread, so a non-null result proves
        // both.
        new Thread(() -> result.set(sequencer.runUiTaskAndWait(1, a -> Thread.currentThread() == main ? a : null))).start();
        pumpUntil(() -> result.get() != null);
        assertSame(activity, result.get());

        // A call waiting behind a running sequence still returns when the sequencer shuts down.
        CountDownLatch release = new CountDownLatch(1);
        // This background step spins until released, keeping the sequencer busy so the waiting
        // call below queues behind it.
        sequencer.submitMixed(UiTaskSequencer.bg(() -> {
            while (release.getCount() > 0) Thread.onSpinWait();
        }));
        Thread waiting = new Thread(() -> sequencer.runUiTaskAndWait(0, a -> a));
        waiting.start();
        pumpFor(50);
        // Shutdown comes while the waiting call is still queued; the join below checks that the
        // call returned instead of staying blocked.
        sequencer.shutdown();
        release.countDown();
        waiting.join(2000);
        assertFalse(waiting.isAlive());
        // Work submitted after shutdown is expected not to run, and a new waiting call is expected
        // to throw IllegalStateException on its own thread.
        sequencer.submit(a -> log.add("after shutdown"));
        pumpFor(100);
        assertTrue(log.isEmpty());
        AtomicReference<Throwable> refused = new AtomicReference<>();
        Thread caller = new Thread(() -> {
            try {
                sequencer.runUiTaskAndWait(0, a -> a);
            } catch (Throwable t) {
                refused.set(t);
            }
        });
        caller.start();
        caller.join(2000);
        assertNotSame(null, refused.get());
        assertTrue(refused.get() instanceof IllegalStateException);
    }
}

package com.qualetra.zgs;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;
import android.os.SystemClock;
import android.view.Choreographer;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A background worker that runs a sequence of {@link UiTask} steps, ensuring each
 * UI task executes on the main thread and then waits a configurable number
 * of frames before the next task is issued.
 *
 * Use with a WeakReference to the Activity to avoid leaking context.
 */
public class UiTaskSequencer {

    //region Options

    private final HandlerThread workerThread;
    private final Handler workerHandler;

    /**
     * All UI work and every Choreographer callback goes through this main-looper handler, so those
     * pieces run in FIFO order relative to each other.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The Activity can be collected or finish at any time, so every step re-reads and re-checks it
     * instead of keeping a strong reference.
     */
    private final WeakReference<Activity> activityRef;
    private final int framesBetweenTasks;

    // shutdown-safe marker
    private volatile boolean isShuttingDown = false;
    private final java.util.concurrent.atomic.AtomicBoolean destroyed = new java.util.concurrent.atomic.AtomicBoolean(false);

    // Optional delay before starting the sequence
    private final long initialDelayMs;
    // Optional timeout for waiting on frames (0 = no timeout)
    private final long frameWaitTimeoutMs;

    //endregion

    //region API

    /**
     * An interface for tasks that must be run on the UI thread.
     */
    public interface UiTask {
        /**
         * This method is executed on the main thread.
         */
        void run(Activity activity) throws Exception;
    }

    /**
     * Like {@link UiTask} but may return a value.
     */
    public interface UiTaskWithResult<T> {
        T run(Activity activity) throws Exception;
    }

    /**
     * An interface for tasks that can be run on a background thread.
     */
    public interface BackgroundTask {
        /**
         * This method is executed on the background worker thread.
         */
        void run() throws Exception;
    }

    /**
     * Represents a step in a mixed-task sequence. Can be either a UI step or a background step.
     */
    public static abstract class Step {
        abstract boolean isUi();
    }

    private static final class UiStep extends Step {
        final UiTask task;
        UiStep(UiTask t) { this.task = t; }
        @Override boolean isUi() { return true; }
    }

    private static final class BgStep extends Step {
        final BackgroundTask task;
        BgStep(BackgroundTask t) { this.task = t; }
        @Override boolean isUi() { return false; }
    }

    /**
     * Creates a UI step for a mixed-task sequence.
     * @param task The UI task to run.
     * @return A Step representing the UI task.
     */
    public static Step ui(UiTask task) {
        return new UiStep(task);
    }

    /**
     * Creates a background step for a mixed-task sequence.
     * @param task The background task to run.
     * @return A Step representing the background task.
     */
    public static Step bg(BackgroundTask task) {
        return new BgStep(task);
    }

    private static final class SequenceContext {
        final java.util.concurrent.atomic.AtomicBoolean cancelled = new java.util.concurrent.atomic.AtomicBoolean(false);
    }

    /**
     * This is the context of the sequence currently on the worker thread, or null. Each new
     * sequence replaces it, so shortCircuit only cancels the running sequence and not those still
     * queued.
     */
    private volatile SequenceContext activeContext = null;

    /** Token of the sequences on the worker queue, so shutdown can drop them alone. */
    private static final Object SEQUENCES = new Object();

    /**
     * Primary constructor.
     * @param activity The Activity to retrieve via WeakReference.
     * @param frames Number of frames to wait between UI steps.
     * @param initialDelayMs Optional delay before sequence starts.
     * @param frameWaitTimeoutMs Optional safety timeout when waiting for frames (0 = no timeout).
     */
    public UiTaskSequencer(Activity activity, int frames, long initialDelayMs, long frameWaitTimeoutMs) {
        this.activityRef = new WeakReference<>(activity);
        // A single worker thread means submitted sequences and standalone calls run one at a time,
        // in posting order.
        this.workerThread = new HandlerThread("UiTaskSequencer", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        this.workerHandler = new Handler(workerThread.getLooper());
        this.framesBetweenTasks = frames;

        // Negative values clamp to 0. A delay of 0 skips the sleep, and a timeout of 0 waits for
        // frames without limit.
        this.initialDelayMs = Math.max(0, initialDelayMs);
        this.frameWaitTimeoutMs = Math.max(0, frameWaitTimeoutMs);
    }

    /**
     * Constructs a sequencer with a default frame wait timeout.
     */
    public UiTaskSequencer(Activity activity, int frames) {
        // Defaults to no initial delay and a 2000 ms cap on each frame wait.
        this(activity, frames, 0L, 2000L);
    }

    /**
     * Attempt to interrupt the currently running sequence immediately (idempotent single call).
     */
    public void shortCircuit() {
        // The volatile field is read once, so the null check and the cancel act on the same
        // context.
        SequenceContext ctx = this.activeContext;
        if (ctx != null) {
            ctx.cancelled.set(true);
        }
    }

    /**
     * Stops the worker thread, cancelling any pending sequences.
     */
    public void shutdown() {
        // Only the first call proceeds; later calls return immediately.
        if (!destroyed.compareAndSet(false, true)) return;
        // The flag is set before the queue is cleared, so postToWorker rejects new work and
        // running loops stop at their next check.
        isShuttingDown = true;
        SequenceContext ctx = this.activeContext;
        if (ctx != null) ctx.cancelled.set(true);

        // Best-effort: cancel queued sequences. Queued waiting calls stay; they return at once, so
        // their callers wake.
        workerHandler.removeCallbacksAndMessages(SEQUENCES);

        // Interrupt current worker work
        workerThread.interrupt();

        // Work still in flight can finish its current wait. Later posts to the worker are not run.
        workerThread.quitSafely();
    }

    /**
     * Submits a sequence of UI tasks to be run on the background thread.
     * Each UI task is posted to the main thread. After a task's Runnable executes,
     * the worker waits `framesBetweenTasks` frames before starting the next UI task.
     */
    public void submit(UiTask... tasks) {
        postToWorker(() -> {
            SequenceContext ctx = new SequenceContext();
            // This overwrites any previous context. The finally block clears the field only if no
            // later sequence has replaced it.
            activeContext = ctx;
            try {
                // An interrupted sleep ends the sequence before any task runs.
                if (!sleepInterruptible(initialDelayMs)) return;
                if (ctx.cancelled.get() || isActivityFinishingOrGone()) return;
                for (int i = 0; i < tasks.length; i++) {
                    if (Thread.currentThread().isInterrupted() || isShuttingDown || ctx.cancelled.get() || isActivityFinishingOrGone()) break;
                    // The first task waits 0 frames and later ones wait framesBetweenTasks. For
                    // example, with frames=2 and three tasks, t0 runs after the UI is idle, t1 two
                    // frames after t0, and t2 two frames after t1.
                    int frames = (i == 0) ? 0 : framesBetweenTasks;
                    // False means cancelled, interrupted, shutting down or Activity gone. An
                    // exception from a task escapes this runnable on the worker thread and the
                    // remaining tasks are skipped.
                    if (!runSequencedUiTask(frames, tasks[i], ctx)) break;
                }
            } finally {
                if (activeContext == ctx) activeContext = null;
            }
        });
    }

    /**
     * Submits a background task and then a sequence of UI tasks.
     */
    public void submitBeforeStart(BackgroundTask backgroundTask, UiTask... tasks) {
        postToWorker(() -> {
            SequenceContext ctx = new SequenceContext();
            activeContext = ctx;
            try {
                // The background task runs before the initial delay and before any Activity check.
                if (Thread.currentThread().isInterrupted() || isShuttingDown) return;

                if (backgroundTask != null) {
                    try {
                        backgroundTask.run();
                    } catch (Throwable t) {
                        // Checked exceptions and Errors are wrapped. The sequence stops and the
                        // exception leaves the worker runnable.
                        if (t instanceof RuntimeException) throw (RuntimeException) t;
                        throw new RuntimeException(t);
                    }
                }

                if (!sleepInterruptible(initialDelayMs)) return;
                if (ctx.cancelled.get() || isActivityFinishingOrGone()) return;
                for (int i = 0; i < tasks.length; i++) {
                    if (Thread.currentThread().isInterrupted() || isShuttingDown || ctx.cancelled.get() || isActivityFinishingOrGone()) break;
                    int frames = (i == 0) ? 0 : framesBetweenTasks;
                    if (!runSequencedUiTask(frames, tasks[i], ctx)) break;
                }
            } finally {
                if (activeContext == ctx) activeContext = null;
            }
        });
    }

    /**
     * Submits a mixed sequence of UI and background tasks.
     */
    public void submitMixed(Step... steps) {
        postToWorker(() -> {
            SequenceContext ctx = new SequenceContext();
            activeContext = ctx;
            try {
                if (!sleepInterruptible(initialDelayMs)) return;
                if (ctx.cancelled.get() || isActivityFinishingOrGone()) return;
                // Frame gaps count only between UI steps. For example, in ui, bg, ui the second UI
                // step still waits framesBetweenTasks after the first, and the bg step adds no
                // frames.
                boolean firstUi = true;
                for (int i = 0; i < steps.length; i++) {
                    if (Thread.currentThread().isInterrupted() || isShuttingDown || ctx.cancelled.get() || isActivityFinishingOrGone()) break;
                    Step s = steps[i];
                    if (s.isUi()) {
                        int frames = firstUi ? 0 : framesBetweenTasks;
                        if (!runSequencedUiTask(frames, ((UiStep) s).task, ctx)) break;
                        firstUi = false;
                    } else {
                        // run background immediately inline
                        try {
                            ((BgStep) s).task.run();
                        } catch (Throwable t) {
                            if (t instanceof RuntimeException) throw (RuntimeException) t;
                            throw new RuntimeException(t);
                        }
                        // A background step can take a long time, so cancellation and the Activity
                        // state are checked again before the next step.
                        if (ctx.cancelled.get() || isActivityFinishingOrGone()) break;
                    }
                }
            } finally {
                if (activeContext == ctx) activeContext = null;
            }
        });
    }

    /**
     * Runs a single UI task on the main thread and then waits an additional
     * {@code frames} frames. The work is dispatched via the worker thread and the
     * caller blocks until the UI work and frame wait complete (or timeout per frameWaitTimeoutMs).
     *
     * <p><b>Important:</b> Do not invoke this on the main (UI) thread; otherwise
     * an exception will be thrown.
     *
     * @param frames Number of frames to wait after the UI task completes.
     * @param task   UI-thread task to execute.
     */
    public void runUiTaskAndWait(int frames, final UiTask task) {
        // Must not be called on the UI thread
        if (Looper.myLooper() == Looper.getMainLooper() && !isOnWorkerThread()) {
            throw new IllegalStateException("runUiTaskAndWait cannot be invoked on the main thread.");
        }
        // Routing through the worker serialises this call behind any queued sequences, so the
        // caller blocks until those finish too.
        callOnWorker(() -> {
            runStandaloneUiTask(frames, task);
            return null;
        });
    }

    /**
     * Runs a single UI-task and waits for it to complete on the UI thread. The method
     * then waits an additional {@code frames} frames before returning. Includes optional
     * timeout from {@link #frameWaitTimeoutMs}.
     *
     * @param frames     Number of frames to wait after the UI task completes.
     * @param task       UI-thread task that returns a value.
     * @param <T>        Result type.
     * @return The result produced by {@code task}.
     */
    public <T> T runUiTaskAndWait(int frames, final UiTaskWithResult<T> task) {
        if (Looper.myLooper() == Looper.getMainLooper() && !isOnWorkerThread()) {
            throw new IllegalStateException("runUiTaskAndWait cannot be invoked on the main thread.");
        }
        return callOnWorker(() -> runStandaloneUiTaskWithResult(frames, task));
    }

    /**
     * Helper that runs a void UI task and then waits frames.
     */
    private void runStandaloneUiTask(int frames, final UiTask task) {
        // Shutdown or a dead Activity returns silently without running the task.
        if (isShuttingDown) return;
        Activity activity = getActivityIfAlive();
        if (activity == null) return;

        CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Throwable> exRef = new AtomicReference<>();
        final AtomicBoolean activityGoneRef = new AtomicBoolean(false);

        mainHandler.post(() -> {
            try {
                // The Activity can finish between the post and this runnable, so it is checked
                // again on the main thread.
                if (!isActivityAlive(activity)) {
                    activityGoneRef.set(true);
                    return;
                }
                task.run(activity);
            } catch (Throwable t) {
                exRef.set(t);
            } finally {
                latch.countDown();
            }
        });

        // The wait continues through interrupts so exRef is final before it is read. The interrupt
        // flag is restored afterwards.
        awaitUninterruptibly(latch);

        if (activityGoneRef.get()) return;
        Throwable t = exRef.get();
        if (t != null) {
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new RuntimeException(t);
        }

        // Wait N frames after the UI task (without optional cancel flag for standalone call)
        waitFramesInterruptible(frames, frameWaitTimeoutMs);
    }

    /**
     * Helper that runs a UI task returning a value, and then waits frames.
     */
    private <T> T runStandaloneUiTaskWithResult(int frames, final UiTaskWithResult<T> task) {
        // A null return can mean a skipped task as well as a task that returned null.
        if (isShuttingDown) return null;
        Activity activity = getActivityIfAlive();
        if (activity == null) return null;

        CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<T> resultRef = new AtomicReference<>();
        final AtomicReference<Throwable> exRef = new AtomicReference<>();
        final AtomicBoolean activityGoneRef = new AtomicBoolean(false);

        mainHandler.post(() -> {
            try {
                if (!isActivityAlive(activity)) {
                    activityGoneRef.set(true);
                    return;
                }
                resultRef.set(task.run(activity));
            } catch (Throwable t) {
                exRef.set(t);
            } finally {
                latch.countDown();
            }
        });

        awaitUninterruptibly(latch);

        if (activityGoneRef.get()) return null;
        Throwable t = exRef.get();
        if (t != null) {
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new RuntimeException(t);
        }

        // Wait N frames after the UI task (without optional cancel flag for standalone call)
        waitFramesInterruptible(frames, frameWaitTimeoutMs);

        return resultRef.get();
    }

    //endregion

    //region Helpers

    private void postToWorker(Runnable r) {
        // Work is dropped silently when shutting down or when the worker thread has ended.
        if (r != null && !isShuttingDown && workerThread.isAlive()) workerHandler.postAtTime(r, SEQUENCES, SystemClock.uptimeMillis());
    }

    private boolean isOnWorkerThread() {
        return Thread.currentThread() == workerThread;
    }

    private <T> T callOnWorker(Callable<T> task) {
        if (task == null) return null;
        // On the worker thread the task runs inline, because posting to it and waiting would block
        // that single thread forever.
        if (isOnWorkerThread()) {
            try { return task.call(); }
            catch (RuntimeException re) { throw re; }
            catch (Error e) { throw e; }
            catch (Exception e) { throw new RuntimeException(e); }
        }
        if (isShuttingDown || !workerThread.isAlive()) throw new IllegalStateException("UiTaskSequencer is shutting down.");

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<T> resultRef = new AtomicReference<>();
        final AtomicReference<Throwable> errorRef = new AtomicReference<>();
        boolean posted = workerHandler.post(() -> {
            try { resultRef.set(task.call()); }
            catch (Throwable t) { errorRef.set(t); }
            finally { latch.countDown(); }
        });
        // The queue refuses work once shutdown has quit it.
        if (!posted) throw new IllegalStateException("UiTaskSequencer is shutting down.");
        // The caller blocks until the worker has run the task. Errors are rethrown on the caller's
        // thread, with Errors kept as they are.
        awaitUninterruptibly(latch);
        Throwable error = errorRef.get();
        if (error != null) {
            if (error instanceof RuntimeException) throw (RuntimeException) error;
            if (error instanceof Error) throw (Error) error;
            throw new RuntimeException(error);
        }
        return resultRef.get();
    }

    private Activity getActivityIfAlive() {
        Activity a = activityRef.get();
        return isActivityAlive(a) ? a : null;
    }

    private boolean isActivityAlive(Activity activity) {
        if (activity == null) return false;
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private boolean isActivityFinishingOrGone() {
        Activity a = activityRef.get();
        if (a == null) return true;
        return a.isFinishing() || a.isDestroyed();
    }

    /**
     * The wait keeps going through interrupts, then re-asserts the interrupt so later
     * isInterrupted checks still see it.
     */
    private static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        try {
            while (true) {
                try { latch.await(); break; }
                catch (InterruptedException e) { interrupted = true; }
            }
        } finally {
            // Restore the interrupt status once waiting is over
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns false only when interrupted, and restores the interrupt flag so the sequence loops
     * stop.
     */
    private static boolean sleepInterruptible(long ms) {
        if (ms <= 0) return true;
        try { Thread.sleep(ms); return true; }
        catch (InterruptedException ie) { Thread.currentThread().interrupt(); return false; }
    }

    private boolean waitFramesInterruptible(int frames, long timeoutMs) {
        return waitFramesInterruptible(frames, timeoutMs, null);
    }

    /**
     * Wait for N Choreographer frames (interruptible). Optional timeout (if > 0 ms) and optional cancel flag.
     * @return true if completed naturally (all frames requested or activity gone or cancelled), false if timed out or interrupted.
     */
    private boolean waitFramesInterruptible(int frames, long timeoutMs, java.util.concurrent.atomic.AtomicBoolean cancelFlag) {
        // No frames, a cancel or a gone Activity all count as completed, so the caller proceeds to
        // its own checks.
        if (frames <= 0) return true;
        if (cancelFlag != null && cancelFlag.get()) return true; // treat as finished due to cancel
        if (isActivityFinishingOrGone()) return true;

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Choreographer.FrameCallback> callbackRef = new AtomicReference<>();

        mainHandler.post(() -> {
            final Choreographer chor = Choreographer.getInstance();
            // The counter sits in an array so the callback can change it. It is only touched on
            // the main thread.
            final int[] remaining = {frames};

            final Choreographer.FrameCallback cb = new Choreographer.FrameCallback() {
                @Override
                public void doFrame(long frameTimeNanos) {
                    // Cancellation releases the waiter at the next frame instead of waiting out
                    // the remaining count.
                    if (isShuttingDown || (cancelFlag != null && cancelFlag.get()) || isActivityFinishingOrGone()) {
                        latch.countDown(); // cancellation path
                        return;
                    }
                    // For example, with frames=2 the first frame leaves 1 and re-posts, and the
                    // second frame leaves 0 and releases the latch. Counting starts at the first
                    // frame after the post runs.
                    remaining[0]--;
                    if (remaining[0] <= 0) {
                        latch.countDown();
                        return;
                    }
                    chor.postFrameCallback(this);
                }
            };
            // The callback is kept so the timeout and interrupt paths can remove it.
            callbackRef.set(cb);
            chor.postFrameCallback(cb);
        });

        try {
            if (timeoutMs <= 0) {
                latch.await();
                return true; // completed naturally or cancelled
            } else {
                boolean completed = latch.await(timeoutMs, TimeUnit.MILLISECONDS);
                if (!completed) {
                    // timed out — attempt to remove pending callback
                    mainHandler.post(() -> {
                        Choreographer chor = Choreographer.getInstance();
                        Choreographer.FrameCallback cb = callbackRef.get();
                        if (cb != null) chor.removeFrameCallback(cb);
                    });
                    return false;
                }
                return true;
            }
        } catch (InterruptedException e) {
            mainHandler.post(() -> {
                Choreographer chor = Choreographer.getInstance();
                Choreographer.FrameCallback cb = callbackRef.get();
                if (cb != null) chor.removeFrameCallback(cb);
            });
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Core internal: wait for idle and frames, then run a UI block on the main thread.
     */
    private boolean runSequencedUiTask(int frames, UiTask task, SequenceContext ctx) {
        if (!prepareUiDispatch(frames, ctx)) return false;

        Activity activity = getActivityIfAlive();
        if (activity == null) {
            // Marking the context cancelled stops the caller's loop and makes any pending waits
            // return early.
            if (ctx != null) ctx.cancelled.set(true);
            return false;
        }

        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Throwable> exRef = new AtomicReference<>();
        AtomicBoolean activityGoneRef = new AtomicBoolean(false);
        mainHandler.post(() -> {
            try {
                if (!isActivityAlive(activity)) {
                    activityGoneRef.set(true);
                    return;
                }
                task.run(activity);
            } catch (Throwable t) {
                exRef.set(t);
            } finally {
                latch.countDown();
            }
        });

        awaitUninterruptibly(latch);

        if (activityGoneRef.get()) {
            if (ctx != null) ctx.cancelled.set(true);
            return false;
        }
        Throwable t = exRef.get();
        if (t != null) {
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new RuntimeException(t);
        }

        // True only if the sequence may continue to the next task.
        return (ctx == null || !ctx.cancelled.get()) && !isActivityFinishingOrGone();
    }

    private boolean prepareUiDispatch(int frames, SequenceContext ctx) {
        if (Thread.currentThread().isInterrupted() || isShuttingDown || (ctx != null && ctx.cancelled.get()) || isActivityFinishingOrGone())
            return false;
        // The queue must be idle before the frame wait, and again after it, so the task runs after
        // pending main-thread work has drained.
        if (!waitForUiIdle(ctx)) return false;
        if (frames > 0) {
            // The result is ignored, so a timed-out frame wait still lets the task run once the
            // checks below pass.
            waitFramesInterruptible(frames, frameWaitTimeoutMs, ctx != null ? ctx.cancelled : null);
            if (Thread.currentThread().isInterrupted() || isShuttingDown || (ctx != null && ctx.cancelled.get()) || isActivityFinishingOrGone())
                return false;
            if (!waitForUiIdle(ctx)) return false;
        }
        return !Thread.currentThread().isInterrupted() && !isShuttingDown && (ctx == null || !ctx.cancelled.get()) && !isActivityFinishingOrGone();
    }

    private boolean waitForUiIdle(SequenceContext ctx) {
        if (Thread.currentThread().isInterrupted() || isShuttingDown || (ctx != null && ctx.cancelled.get()) || isActivityFinishingOrGone())
            return false;

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Runnable> removeRef = new AtomicReference<>();

        mainHandler.post(() -> {
            // This runs on the main thread, so this is the main message queue.
            MessageQueue queue = Looper.myQueue();
            final android.os.MessageQueue.IdleHandler idleHandler = () -> {
                latch.countDown();
                // Returning false removes the idle handler after its first call.
                return false; // one-shot; auto-removed
            };
            // The remover is captured so the worker can unregister the handler if it gives up
            // before the main thread becomes idle.
            removeRef.set(() -> queue.removeIdleHandler(idleHandler));
            queue.addIdleHandler(idleHandler);
        });

        // Poll in 50 ms slices so cancellation is noticed while waiting.
        try {
            while (true) {
                if (Thread.currentThread().isInterrupted() || isShuttingDown || (ctx != null && ctx.cancelled.get()) || isActivityFinishingOrGone()) {
                    // removeRef may still be unset here, but postRemoval reads it on the main
                    // handler after the registering post has run, since both use the same FIFO
                    // queue.
                    postRemoval(removeRef);
                    return false;
                }
                // The 50 ms slices let cancellation be noticed during a long busy period.
                if (latch.await(50L, TimeUnit.MILLISECONDS)) {
                    break;
                }
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            postRemoval(removeRef);
            return false;
        }
        // After success the handler has already removed itself, so this removal does nothing.
        postRemoval(removeRef);
        return true;
    }

    private void postRemoval(AtomicReference<Runnable> removeRef) {
        mainHandler.post(() -> {
            // getAndSet ensures the remover runs at most once.
            Runnable r = removeRef.getAndSet(null);
            if (r != null) r.run();
        });
    }

    //endregion
}

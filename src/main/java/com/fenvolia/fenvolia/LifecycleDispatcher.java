/*
 * Relays an activity's lifecycle callbacks, activity results and tracking calls to every
 * registered observer. Each lifecycle method stores the new phase first, then passes each observer
 * to dispatch, which checks shouldSkip and then calls it at once, posts it to the main looper or
 * queues it on the activity's sequencer, checking again when queued work runs. Pause, stop,
 * destroy and resume bump a shared generation counter, so a queued resume can tell that a later
 * event happened. After onDestroy, queued work other than pause and stop is dropped.
 */
package com.fenvolia.fenvolia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.qualetra.zgs.UiTaskSequencer;
import com.qualetra.zgs.ZGIActivity;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class LifecycleDispatcher {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write: every loop walks a snapshot, so adding or removing an observer mid-loop
     * leaves the running loop unchanged.
     */
    private final CopyOnWriteArrayList<LifecycleObserver> observers_ = new CopyOnWriteArrayList<>();
    private volatile Phase current_phase_ = Phase.INITIAL;
    private ZGIActivity activity_;
    private final java.util.concurrent.atomic.AtomicLong resume_generation_ = new java.util.concurrent.atomic.AtomicLong();

    /**
     * shouldSkip compares ordinals, so these must stay in lifecycle order.
     */
    private enum Phase { INITIAL, CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

    private enum LifecycleEvent { CREATE, START, RESUME, PAUSE, STOP, ACTIVITY_RESULT }

    /**
     * ACTIVITY_RESULT maps to null, which shouldSkip treats as never stale unless the phase is
     * DESTROYED.
     */
    private Phase phaseForEvent(LifecycleEvent event) {
        switch (event) {
            case CREATE: return Phase.CREATED;
            case START: return Phase.STARTED;
            case RESUME: return Phase.RESUMED;
            case PAUSE: return Phase.PAUSED;
            case STOP: return Phase.STOPPED;
            default: return null;
        }
    }

    /**
     * Returns true when an event no longer fits the current phase; no branch returns true for
     * pause or stop, so only create, start, resume and activity results are ever dropped.
     */
    private boolean shouldSkip(LifecycleEvent event, Phase phaseAtEnqueue) {
        Phase current = current_phase_;
        if (current == Phase.DESTROYED) {
            return event != LifecycleEvent.PAUSE && event != LifecycleEvent.STOP;
        }
        if (phaseAtEnqueue == null) return false;
        // A create is never stale: an observer that missed it would never be set up.
        if (event == LifecycleEvent.CREATE) return false;

        int cur = current.ordinal();
        int target = phaseAtEnqueue.ordinal();
        if (cur < target) {
            // Current phase is behind the event's phase: only pause/stop deliver.
            return event != LifecycleEvent.PAUSE && event != LifecycleEvent.STOP;
        }
        // Example: a resume queued at RESUMED (3) that runs after onPause set PAUSED (4) gives 4
        // >= 4 and 3 <= 3, so it is skipped; a start queued at STARTED (2) that runs after onStop
        // (5) is skipped the same way.
        if (cur >= Phase.PAUSED.ordinal() && target <= Phase.RESUMED.ordinal()) {
            // Already paused/stopped: only pause/stop deliver.
            return event != LifecycleEvent.PAUSE && event != LifecycleEvent.STOP;
        }
        // RESUME only: if the phase has moved past RESUMED, skip.
        if (event == LifecycleEvent.RESUME && cur > target) return true;
        return false;
    }

    private void dispatch(final LifecycleEvent event, final LifecycleObserver observer, final ObserverDispatch dispatch) {
        if (observer == null) return;
        // The check runs here and again inside any queued task, because the phase can change while
        // the task waits.
        final Phase phaseAtEnqueue = phaseForEvent(event);
        if (shouldSkip(event, phaseAtEnqueue)) return;

        if (event == LifecycleEvent.PAUSE || event == LifecycleEvent.STOP) {
            mainHandler.post(() -> {
                if (!shouldSkip(event, phaseAtEnqueue)) {
                    dispatch.call(observer);
                }
            });
            return;
        }

        // Read once into a local because onDestroy sets the field to null.
        ZGIActivity activity = activity_;
        if (activity == null) {
            dispatch.call(observer);
            return;
        }

        UiTaskSequencer sequencer = activity.sequencer();
        boolean destroyed = activity.isFinishing() || activity.isDestroyed();
        // A missing sequencer or a finishing or destroyed activity means the observer is called
        // synchronously on the calling thread, as when there is no activity.
        if (sequencer == null || destroyed) {
            dispatch.call(observer);
            return;
        }

        sequencer.submitMixed(UiTaskSequencer.ui(a -> {
            if (!shouldSkip(event, phaseAtEnqueue)) {
                dispatch.call(observer);
            }
        }));
    }

    public LifecycleDispatcher(ZGIActivity activity) {
        activity_ = activity;
    }

    /**
     * Null and an observer already in the list by equals are ignored.
     */
    public void Add(LifecycleObserver observer) {
        if (observer == null) return;
        if (!observers_.contains(observer)) {
            observers_.add(observer);
        }
    }

    public boolean Remove(LifecycleObserver observer) {
        if (observer == null) return false;
        return observers_.remove(observer);
    }

    public void onCreate(final Bundle savedInstanceState) {
        current_phase_ = Phase.CREATED;
        for (final LifecycleObserver observer : observers_) {
            dispatch(LifecycleEvent.CREATE, observer, o -> o.onCreate(savedInstanceState));
        }
    }

    /**
     * Destroy skips dispatch and calls each observer directly; once the list is cleared, later
     * lifecycle and tracking calls reach nobody until observers are added again.
     */
    public void onDestroy() {
        resume_generation_.incrementAndGet();
        current_phase_ = Phase.DESTROYED;
        for (LifecycleObserver observer : observers_) {
            observer.onDestroy();
        }
        observers_.clear();
        activity_ = null;
    }

    public void onStart() {
        current_phase_ = Phase.STARTED;
        for (final LifecycleObserver observer : observers_) {
            dispatch(LifecycleEvent.START, observer, LifecycleObserver::onStart);
        }
    }

    public void onStop() {
        resume_generation_.incrementAndGet();
        current_phase_ = Phase.STOPPED;
        for (final LifecycleObserver observer : observers_) {
            dispatch(LifecycleEvent.STOP, observer, LifecycleObserver::onStop);
        }
    }

    public void onPause() {
        resume_generation_.incrementAndGet();
        current_phase_ = Phase.PAUSED;
        for (final LifecycleObserver observer : observers_) {
            dispatch(LifecycleEvent.PAUSE, observer, LifecycleObserver::onPause);
        }
    }

    public void onResume() {
        // Example: this resume takes generation 7; if onPause bumps it to 8 before a queued call
        // runs, the check sees 8 != 7 and skips onResume, and a second onResume likewise cancels
        // the first one's pending calls.
        final long resumeGen = resume_generation_.incrementAndGet();
        current_phase_ = Phase.RESUMED;
        for (final LifecycleObserver observer : observers_) {
            dispatch(LifecycleEvent.RESUME, observer, o -> {
                if (resume_generation_.get() != resumeGen) return;
                o.onResume();
            });
        }
    }

    /**
     * Activity results use dispatch only for its scheduling, since no phase applies; they are
     * still dropped once destroyed.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        for (final LifecycleObserver observer : observers_) {
            dispatch(LifecycleEvent.ACTIVITY_RESULT, observer, o -> o.onActivityResult(requestCode, resultCode, data));
        }
    }

    /**
     * The tracking and config calls bypass dispatch and reach observers synchronously without any
     * phase check.
     */
    public void setTrackingID(String trackingID) {
        for (LifecycleObserver observer : observers_) {
            observer.setTrackingID(trackingID);
        }
    }

    public void configValue(String key, String value) {
        for (LifecycleObserver observer : observers_) {
            observer.configValue(key, value);
        }
    }

    public void trackTutorialComplete(boolean complete) {
        for (LifecycleObserver observer : observers_) {
            observer.trackTutorialComplete(complete);
        }
    }

    public void trackLevelAchieved(int level) {
        for (LifecycleObserver observer : observers_) {
            observer.trackLevelAchieved(level);
        }
    }

    public void trackPurchase(String purchaseName, float price, String currencyCode) {
        for (LifecycleObserver observer : observers_) {
            observer.trackPurchase(purchaseName, price, currencyCode);
        }
    }

    public void trackEvent(String EventID, String value) {
        for (LifecycleObserver observer : observers_) {
            observer.trackEvent(EventID, value);
        }
    }

    private interface ObserverDispatch {
        void call(LifecycleObserver o);
    }
}

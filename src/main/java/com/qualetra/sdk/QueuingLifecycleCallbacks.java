/*
 * Lets activity callbacks be registered before the object that handles them exists. Each callback
 * becomes a closure over its arguments: it runs at once when a delegate is set and is queued
 * otherwise. setDelegate decides whether the queued ones are replayed.
 */
package com.qualetra.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps the activity callbacks that arrive before a delegate exists and hands later ones straight
 * to the delegate. Used on the main thread only.
 */
public class QueuingLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Each closure keeps the Activity and Bundle it was called with, so replayed callbacks get
     * their original arguments.
     */
    private final List<Consumer<Application.ActivityLifecycleCallbacks>> queue = new ArrayList<>();
    private Application.ActivityLifecycleCallbacks delegate;

    /**
     * With replay the kept callbacks reach the delegate first, in their order; without it they are
     * dropped.
     */
    public void setDelegate(Application.ActivityLifecycleCallbacks delegate, boolean replay) {
        this.delegate = delegate;
        if (replay) {
            for (Consumer<Application.ActivityLifecycleCallbacks> callback : queue) {
                callback.accept(delegate);
            }
        }
        // Cleared in both cases, so a later setDelegate never replays the same callbacks twice.
        // Setting a null delegate makes later callbacks queue again.
        queue.clear();
    }

    /**
     * Replay happens inside setDelegate, so callbacks kept before it reach the delegate ahead of
     * any that come after.
     */
    private void dispatch(Consumer<Application.ActivityLifecycleCallbacks> callback) {
        if (delegate != null) {
            callback.accept(delegate);
        } else {
            queue.add(callback);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        dispatch(d -> d.onActivityCreated(activity, savedInstanceState));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        dispatch(d -> d.onActivityStarted(activity));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        dispatch(d -> d.onActivityResumed(activity));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        dispatch(d -> d.onActivityPaused(activity));
    }

    @Override
    public void onActivityStopped(Activity activity) {
        dispatch(d -> d.onActivityStopped(activity));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        dispatch(d -> d.onActivitySaveInstanceState(activity, outState));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        dispatch(d -> d.onActivityDestroyed(activity));
    }
}

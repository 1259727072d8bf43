/*
 * Binds Appboy sessions and in-app messages to the activity lifecycle. onCreate installs
 * AppboyInAppMessageManagerListener and subscribes to in-app message events. Start and stop open
 * and close the session, and resume and pause register and unregister the message manager for this
 * activity.
 */
package com.fenvolia.notifications;

import android.app.Activity;
import android.os.Bundle;

import com.appboy.Appboy;
import com.appboy.support.AppboyLogger;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.fenvolia.fenvolia.LifecycleObserver;

public class JAppboy extends LifecycleObserver {
    private Activity mActivity;

    static {
        // Loads the same native library, "zgijni", that AppboyInAppMessageManagerListener loads
        // for its native receiveInAppMessageData.
        System.loadLibrary("zgijni");
    }

    public JAppboy(Activity activity) {
        mActivity = activity;
        // Sets Appboy's logging to verbose for the whole process when an instance is created.
        AppboyLogger.LogLevel = android.util.Log.VERBOSE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppboyInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(new AppboyInAppMessageManagerListener(mActivity));
        AppboyInAppMessageManager.getInstance().ensureSubscribedToInAppMessageEvents(mActivity.getApplicationContext());
    }

    @Override
    public void onStart() {
        Appboy.getInstance(mActivity).openSession(mActivity);
    }

    @Override
    public void onStop() {
        Appboy.getInstance(mActivity).closeSession(mActivity);
    }

    @Override
    public void onPause() {
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(mActivity);
    }

    @Override
    public void onResume() {
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(mActivity);        
    }

    @Override
    public void setTrackingID(String tid) {
        // Unlike the analytics trackers, this is not one-shot: each non-empty ID switches the
        // Appboy user again.
        if (! tid.isEmpty()) {
            Appboy.getInstance(mActivity).changeUser(tid);
        }
    }

    /**
     * Lets callers ask Appboy for an in-app message refresh outside the lifecycle callbacks.
     */
    public void requestManualRefresh() {
        Appboy.getInstance(mActivity).requestInAppMessageRefresh();
    }
}

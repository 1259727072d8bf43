// Stand-in for Appboy's in-app message manager (com.appboy.ui.inappmessage
// .AppboyInAppMessageManager). It takes the messages the Appboy stand-in fetches, lets the custom
// listener claim or discard them, and shows the rest, as a log line, while an activity is
// registered.
package com.appboy.ui.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appboy.Appboy;
import com.appboy.models.IInAppMessage;
import com.appboy.support.AppboyLogger;
import com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

public class AppboyInAppMessageManager {
    private static final String TAG = "AppboyInAppMessageManager";
    private static final AppboyInAppMessageManager INSTANCE = new AppboyInAppMessageManager();
    private final Consumer<IInAppMessage> subscriber = this::addInAppMessage;
    private final Deque<IInAppMessage> pending = new ArrayDeque<>();
    private IInAppMessageManagerListener listener;
    private Activity activity;

    public static AppboyInAppMessageManager getInstance() {
        return INSTANCE;
    }

    public void setCustomInAppMessageManagerListener(IInAppMessageManagerListener listener) {
        this.listener = listener;
    }

    public void ensureSubscribedToInAppMessageEvents(Context context) {
        Appboy.getInstance(context).subscribeToNewInAppMessages(subscriber);
    }

    public void registerInAppMessageManager(Activity activity) {
        this.activity = activity;
        displayPending();
    }

    public void unregisterInAppMessageManager(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    private void addInAppMessage(IInAppMessage message) {
        if (listener != null && listener.onInAppMessageReceived(message)) {
            return;
        }
        pending.add(message);
        displayPending();
    }

    private void displayPending() {
        // This stub logs every pending message in one pass, oldest first, while Appboy's manager
        // shows one message at a time and waits for it to close before showing the next.
        while (activity != null && !pending.isEmpty()) {
            IInAppMessage message = pending.poll();
            if (listener != null && listener.beforeInAppMessageDisplayed(message) == InAppMessageOperation.DISCARD) {
                continue;
            }
            AppboyLogger.log(Log.INFO, TAG, "showing in-app message " + message.getExtras() + " over " + activity.getLocalClassName());
        }
    }
}

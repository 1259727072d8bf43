package com.fenvolia.notifications;

import android.app.Activity;

import com.appboy.models.IInAppMessage;
import com.appboy.models.InAppMessageSlideup;
import com.appboy.models.MessageButton;
import com.appboy.ui.inappmessage.InAppMessageCloser;
import com.appboy.ui.inappmessage.InAppMessageOperation;
import com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener;
import com.fenvolia.fenvolia.JFenvolia;

import org.json.JSONObject;

/**
 * Takes over Appboy in-app messages so none is shown by Appboy itself. Extras from slideups are
 * handed to native code as a JSON string.
 */
public class AppboyInAppMessageManagerListener implements IInAppMessageManagerListener {
    private Activity mActivity;

    static {
        // Loads the library that implements receiveInAppMessageData.
        System.loadLibrary("zgijni");
    }

    public AppboyInAppMessageManagerListener(Activity activity) {
        super();
        mActivity = activity;
    }

    private void handleInAppMessage(IInAppMessage inAppMessage) {
        // Only slideups with at least one extra are forwarded; other kinds and empty extras are
        // dropped silently.
        if (inAppMessage instanceof InAppMessageSlideup && inAppMessage.getExtras() != null && ! inAppMessage.getExtras().isEmpty()) {

            // Extras {"k":"v"} become the string {"k":"v"}.
            final String extrasString = new JSONObject(inAppMessage.getExtras()).toString();
            // The native call is queued through JFenvolia.addNativeTask rather than made on the
            // calling thread.
            JFenvolia.addNativeTask(new Runnable() {
                @Override
                public void run() {
                    receiveInAppMessageData(extrasString);
                }
            });
        }
    }

    //Return true if you have displayed a custom in-app message, false to display the default in-app
    //message
    @Override
    public boolean onInAppMessageReceived(IInAppMessage inAppMessage) {
        handleInAppMessage(inAppMessage);
        // Returns true for every message, including ones not forwarded.
        return true;
    }

    @Override
    public InAppMessageOperation beforeInAppMessageDisplayed(final IInAppMessage inAppMessage) {
        // If both callbacks fire for one message, its extras are forwarded twice.
        handleInAppMessage(inAppMessage);
        // Discarding keeps the message from being displayed.
        return InAppMessageOperation.DISCARD;
    }

    //Return true if you have handled the click action, false to let appboy handle it
    @Override
    public boolean onInAppMessageClicked(IInAppMessage inAppMessage, InAppMessageCloser inAppMessageCloser) {
        return false;
    }

    //Return true if you have handled the button click, false to let appboy handle it
    @Override
    public boolean onInAppMessageButtonClicked(MessageButton button, InAppMessageCloser inAppMessageCloser) {
        return false;
    }

    @Override
    public void onInAppMessageDismissed(IInAppMessage inAppMessage) {
    }

    /**
     * Implemented in the zgijni library.
     */
    public static native void receiveInAppMessageData(String data);
}

/*
 * Connects the game's native code to the Flare tracking SDK and Firebase Analytics as a lifecycle
 * observer bound to one activity. Each tracking call forwards to the static
 * FlareSDKApplication.flare_sdk_instance when it is set and logs an error when it is not. User
 * attributes are read from Flare as a map and turned into a JSON string. That string is either
 * returned or pushed to the native onUserAttributesReady callback. onCreate sets the SDK's log
 * level from a boolean resource.
 */
package com.fenvolia.flaresdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.qualetra.sdk.FlareSDKApplication;
import com.qualetra.sdk.util.LogLevel;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvolia.fenvolia.LifecycleObserver;
import com.fenvolia.zgi.R;

import java.util.Map;

import org.json.JSONObject;

public class JFlareSDK extends LifecycleObserver {
    /**
     * Used as the context for Firebase Analytics and for resource lookups.
     */
    private Activity mActivity = null;

    public JFlareSDK(Activity activity) {
        mActivity = activity;
    }

    public void applyFacebookConsentForGDPR() {
        // Turns automatic app-event logging on unconditionally; the method takes no consent input.
        FacebookSdk.setAutoLogAppEventsEnabled(true);
    }

    public void requestUserAttributes() {
        // The native callback runs on the calling thread before this method returns.
        sendUserAttributes(getTrackingUserAttributesFromFlareSDK());
    }

    public String getUserAttributes() {
        return getTrackingUserAttributesFromFlareSDK();
    }

    private void sendUserAttributes(String userAttributesAsString) {
        onUserAttributesReady(userAttributesAsString);
    }

    private String getTrackingUserAttributesFromFlareSDK() {
        // Stays empty when the SDK instance is null, so callers get "" instead of a JSON object.
        String tResult = "";
        if (FlareSDKApplication.flare_sdk_instance != null) {
            // 1. Get tracking attributes from FlareSDK
            Map<String, Object> tUserAttributes = FlareSDKApplication.flare_sdk_instance.getTrackingUserAttributes();

            // 2. Transmit the map in JSON format back to the game
            tResult = new JSONObject(tUserAttributes).toString();
        } else {
            Log.e("JFlareSDK.java", "private String getTrackingUserAttributesFromFlareSDK() -> flare_sdk_instance is null");
        }
        return tResult;
    }

    /**
     *
     * @param tid is the Flare TrackingID
     */
    @Override
    public void setTrackingID(final String tid) {
        // Null or empty ids are ignored without logging.
        if (tid != null && !tid.isEmpty()) {
            if (FlareSDKApplication.flare_sdk_instance != null) {
                FlareSDKApplication.flare_sdk_instance.setPlatformUser(tid);
            } else {
                Log.e("JFlareSDK.java", "public void setTrackingID(String tid) -> flare_sdk_instance is null");
            }
        }
    }

    @Override
    public void trackTutorialComplete(boolean success) {
        // A false result logs nothing to either Firebase or Flare.
        if (success) {
            FirebaseAnalytics.getInstance(mActivity).logEvent("tutorial_complete", null);
            if (FlareSDKApplication.flare_sdk_instance != null) {
                FlareSDKApplication.flare_sdk_instance.trackTutorialCompleted();
            } else {
                Log.e("JFlareSDK.java", "public void trackTutorialComplete(boolean success) -> flare_sdk_instance is null");
            }
        }
    }

    @Override
    public void trackLevelAchieved(int level) {
        if (FlareSDKApplication.flare_sdk_instance != null) {
            FlareSDKApplication.flare_sdk_instance.trackPlayerLevel(level);
        } else {
            Log.e("JFlareSDK.java", "public void trackLevelAchieved(int level) -> flare_sdk_instance is null");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            if (FlareSDKApplication.flare_sdk_instance != null) {
                // A true value for flare_sdk_log selects DEBUG, and false selects ERROR.
                boolean enabled = mActivity.getApplicationContext().getResources().getBoolean(R.bool.flare_sdk_log);
                FlareSDKApplication.flare_sdk_instance.setLogLevel(
                        enabled ? LogLevel.DEBUG : LogLevel.ERROR);
            } else {
                Log.e("JFlareSDK.java", "public void onCreate(Bundle savedInstanceState) -> flare_sdk_instance is null");
            }
        } catch (NullPointerException e) {
            // Catch possible NPE exception during SDK creation
            Log.e("JFlareSDK", "Null error during FlareSDK creation");
        } catch (RuntimeException e) {
            // Catch possible RE exception during SDK creation
            Log.e("JFlareSDK", "Runtime error during FlareSDK creation");
        }
    }

    /**
     * Empty override, so resuming the activity has no tracking effect; onPause below is the same.
     */
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    // Implemented in native code
    public static native void onUserAttributesReady(String userAttributesAsString);
}

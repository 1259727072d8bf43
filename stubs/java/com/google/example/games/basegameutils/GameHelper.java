// Stand-in for the Play Games sample's GameHelper: a plain stand-in that signs the local player in
// when asked. The player is named by the system property gpgs.player (default "Local Player");
// the connection completes on the main looper. A player who signed in is connected again on each
// start until they sign out.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    public static final int CLIENT_GAMES = 0x01;

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private GoogleApiClient mClient;
    private GameHelperListener mListener;
    private boolean mDebugLog;
    private int mConnectAttempt;

    /**
     * clientsToUse is ignored, whereas the library uses it to pick which Google APIs the client
     * adds.
     */
    public GameHelper(Activity activity, int clientsToUse) {
        mContext = activity.getApplicationContext();
    }

    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
    }

    public void setup(GameHelperListener listener) {
        if (mClient != null) {
            throw new IllegalStateException("GameHelper: setup called twice");
        }
        mListener = listener;
        mClient = new GoogleApiClient(mContext);
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public boolean isSignedIn() {
        return mClient != null && mClient.isConnected();
    }

    public void onStart(Activity activity) {
        if (prefs().getBoolean("signed_in", false)) {
            connect();
        } else {
            debugLog("onStart: not signed in");
            // The library tries to sign in on the first start by default; this stub reports a
            // failed sign-in until beginUserInitiatedSignIn has run.
            notifyListener(false);
        }
    }

    public void onStop() {
        disconnect();
    }

    public void beginUserInitiatedSignIn() {
        prefs().edit().putBoolean("signed_in", true).apply();
        connect();
    }

    public void signOut() {
        prefs().edit().putBoolean("signed_in", false).apply();
        disconnect();
    }

    /**
     * This only logs, whereas the library uses the result of its sign-in resolution activity to
     * retry or give up connecting.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        debugLog("onActivityResult: request " + requestCode + ", response " + responseCode);
    }

    private void connect() {
        if (mClient == null) {
            throw new IllegalStateException("GameHelper: setup not called");
        }
        final int attempt = ++mConnectAttempt;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A disconnect or another connect since this one was asked for supersedes it.
                if (attempt != mConnectAttempt) {
                    return;
                }
                String player = System.getProperty("gpgs.player", "Local Player");
                mClient.connect(player);
                debugLog("connected as " + player);
                notifyListener(true);
            }
        });
    }

    private void disconnect() {
        mConnectAttempt++;
        if (mClient != null) {
            mClient.disconnect();
        }
    }

    private void notifyListener(final boolean success) {
        if (mListener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    mListener.onSignInSucceeded();
                } else {
                    mListener.onSignInFailed();
                }
            }
        });
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("gpgs_game_helper", Context.MODE_PRIVATE);
    }

    private void debugLog(String message) {
        if (mDebugLog) {
            Log.d("GameHelper", message);
        }
    }
}

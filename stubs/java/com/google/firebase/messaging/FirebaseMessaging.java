package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/**
 * Stand-in for the Firebase Cloud Messaging client: the registration token is made once per
 * install and kept in the app's preferences; getToken answers on a background thread like the
 * real client.
 */
public final class FirebaseMessaging {
    private static final String PREFERENCES = "firebase_messaging_stand_in";
    private static final String TOKEN_KEY = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private volatile boolean autoInitEnabled;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The setting is kept only in memory and logged, whereas the library persists it across
     * restarts.
     */
    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        new Thread(() -> {
            Context context = ActivityThread.currentApplication();
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token;
            synchronized (INSTANCE) {
                token = preferences.getString(TOKEN_KEY, null);
                if (token == null) {
                    // The token is a local random value, whereas the library obtains tokens from
                    // the messaging servers.
                    token = UUID.randomUUID().toString().replace("-", "");
                    preferences.edit().putString(TOKEN_KEY, token).commit();
                }
            }
            Log.d("FirebaseMessaging", "token " + token + " (auto init " + autoInitEnabled + ")");
            source.setResult(token);
        }, "FirebaseMessaging").start();
        return source.getTask();
    }
}

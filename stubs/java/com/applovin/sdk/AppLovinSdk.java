// Stand-in for the AppLovin SDK (the MAX mediation SDK), one per app. It is initialized by the
// Garsavan stand-in when Garsavan mediates through MAX; its debugger shows the current settings in
// a dialog over the last activity that asked for the SDK.
package com.applovin.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class AppLovinSdk {
    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private volatile boolean initialized = false;
    private volatile WeakReference<Activity> activity = new WeakReference<>(null);

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        if (context instanceof Activity) instance.activity = new WeakReference<>((Activity) context);
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void initialize(String sdkKey) {
        if (sdkKey == null || sdkKey.isEmpty()) throw new IllegalArgumentException("no SDK key");
        initialized = true;
        if (settings.verboseLogging) Log.i("AppLovinSdk", "initialized");
    }

    public void showMediationDebugger() {
        Activity host = activity.get();
        if (host == null || host.isFinishing()) {
            Log.i("AppLovinSdk", "mediation debugger: " + settings);
            return;
        }
        new AlertDialog.Builder(host).setTitle("Mediation debugger").setMessage(settings.toString()).setPositiveButton("Close", null).show();
    }
}

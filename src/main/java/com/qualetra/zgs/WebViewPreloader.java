/*
 * Runs separate one-time warm-up steps for the WebView stack: loading the provider, creating a
 * WebView, starting Safe Browsing and loading a blank page into the created view. Each step has
 * its own AtomicBoolean, which is claimed before the work runs, so a step is attempted at most
 * once per process even if it fails. Creation is the only step that keeps a result, the static
 * preloadedWebView. loadBlankOnUiThread uses that view and destroyPreloadedWebViewOnUiThread
 * releases it. Loading a blank page does nothing unless creation succeeded first, and after
 * destruction the view is not recreated because its flag stays set.
 */
package com.qualetra.zgs;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Warms up the Android WebView subsystem ahead of its first use.
 *
 * <p>Each warm-up step runs at most once per process.
 */
final class WebViewPreloader {
    private static final String TAG = "WebViewPreloader";

    private static final AtomicBoolean scheduled = new AtomicBoolean(false);
    private static final AtomicBoolean providerWarmed = new AtomicBoolean(false);
    private static final AtomicBoolean webViewWarmed = new AtomicBoolean(false);
    private static final AtomicBoolean safeBrowsingWarmed = new AtomicBoolean(false);
    private static final AtomicBoolean webViewLoaded = new AtomicBoolean(false);

    private static volatile WebView preloadedWebView;

    private WebViewPreloader() {}

    /** Returns true only for the first caller in the process. */
    static boolean trySchedule() {
        return scheduled.compareAndSet(false, true);
    }

    /** Loads the WebView provider by querying the default user agent, off the UI thread. */
    static void warmProviderOffUiThread(Context context) {
        // The plain get() is a cheap early exit; the compareAndSet below decides which of two
        // racing callers does the work.
        if (context == null || providerWarmed.get()) {
            return;
        }

        if (!providerWarmed.compareAndSet(false, true)) {
            return;
        }

        try {
            // The returned string is ignored; the call is made only so the provider gets loaded.
            WebSettings.getDefaultUserAgent(context.getApplicationContext());
        } catch (Throwable throwable) {
            Log.w(TAG, "Failed to warm up WebView provider", throwable);
        }
    }

    /** WebView creation must be attempted on the Android UI thread. */
    static void createWebViewOnUiThread(Context context) {
        if (context == null || webViewWarmed.get()) {
            return;
        }

        if (!webViewWarmed.compareAndSet(false, true)) {
            return;
        }

        try {
            // Built on the application context, so the static field does not keep an Activity that
            // was passed in.
            preloadedWebView = new WebView(context.getApplicationContext());
        } catch (Throwable throwable) {
            Log.w(TAG, "Failed to warm up WebView", throwable);
        }
    }

    static void warmSafeBrowsingOnUiThread(Context context) {
        if (context == null || safeBrowsingWarmed.get()) {
            return;
        }

        if (!safeBrowsingWarmed.compareAndSet(false, true)) {
            return;
        }

        // The flag is already set at this point, so on releases before API 27 this step is skipped
        // for the rest of the process rather than retried.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            return;
        }

        try {
            WebView.startSafeBrowsing(context.getApplicationContext(), success -> {
                // Only an explicit false result is logged; success is silent.
                if (Boolean.FALSE.equals(success)) {
                    Log.w(TAG, "Safe Browsing warm-up reported failure");
                }
            });
        } catch (Throwable throwable) {
            Log.w(TAG, "Failed to warm up Safe Browsing", throwable);
        }
    }

    static void loadBlankOnUiThread() {
        // The volatile field is read once, so the null check and the load act on the same
        // instance.
        WebView webView = preloadedWebView;
        if (webView == null || !webViewLoaded.compareAndSet(false, true)) {
            return;
        }

        try {
            // Loading about:blank avoids a network request while still exercising page setup.
            webView.loadUrl("about:blank");
        } catch (Throwable throwable) {
            Log.w(TAG, "Failed to load blank page in preloaded WebView", throwable);
        }
    }

    static void destroyPreloadedWebViewOnUiThread() {
        WebView webView = preloadedWebView;
        if (webView == null) {
            return;
        }

        // Cleared before destroy, so later loadBlankOnUiThread calls see null instead of a
        // destroyed view.
        preloadedWebView = null;

        try {
            webView.destroy();
        } catch (Throwable throwable) {
            Log.w(TAG, "Failed to destroy preloaded WebView", throwable);
        }
    }
}

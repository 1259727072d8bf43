// Stand-in for the Garsavan ads SDK's rewarded-ad service (a plain ad service, no network). A load
// answers after a short delay on the main looper; showing puts a full-screen ad screen up whose
// Close button rewards, pays the revenue and hides it. Companion is the Kotlin companion object as
// it looks from Java.
package com.garsavan.ads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsavan.internal.util.GarsavanLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GarsavanAds {
    public static final Companion Companion = new Companion();

    /** While set, every load fails as if no ad were available. */
    public static volatile boolean failLoads = false;

    private static final long LOAD_DELAY_MS = 500;
    private static final double REVENUE_PER_IMPRESSION_USD = 0.01;

    public static final class Companion {
        private final GarsavanPrivacySettings privacySettings = new GarsavanPrivacySettings();

        private Companion() {
        }

        public GarsavanPrivacySettings getPrivacySettings() {
            return privacySettings;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, GarsavanAd> readyAds = new ConcurrentHashMap<>();

    public GarsavanAds() {
    }

    public boolean isRewardedReady(String adUnitId) {
        return readyAds.containsKey(adUnitId);
    }

    public void loadRewarded(String adUnitId, GarsavanAdsLoadCallback callback) {
        mainHandler.postDelayed(() -> {
            if (failLoads) {
                GarsavanLogger.log("load " + adUnitId + " failed: no fill");
                callback.onAdLoadFailed(new GarsavanAdError("no fill"));
                return;
            }
            GarsavanAd ad = new GarsavanAd(adUnitId, "REWARDED", "Garsavan", REVENUE_PER_IMPRESSION_USD);
            readyAds.put(adUnitId, ad);
            GarsavanLogger.log("loaded " + adUnitId);
            callback.onAdLoadSuccess(ad);
        }, LOAD_DELAY_MS);
    }

    public void showRewarded(Activity activity, String adUnitId, String placement, Map<String, String> extras, GarsavanAdsShowCallback callback) {
        GarsavanAd ad = readyAds.remove(adUnitId);
        if (ad == null || activity.isFinishing()) {
            callback.onAdShowFailed(ad, new GarsavanAdError(ad == null ? "no ad ready" : "activity finishing"));
            return;
        }
        Dialog screen = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView text = new TextView(activity);
        text.setText("Rewarded ad");
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> {
            callback.onAdRewarded(ad);
            callback.onAdRevenuePaid(ad);
            screen.dismiss();
            GarsavanLogger.log("hidden " + adUnitId);
            callback.onAdHidden(ad);
        });
        layout.addView(text);
        layout.addView(close);
        screen.setContentView(layout);
        screen.setCancelable(false);
        screen.show();
        GarsavanLogger.log("showing " + adUnitId);
        callback.onAdShowSuccess(ad);
    }
}

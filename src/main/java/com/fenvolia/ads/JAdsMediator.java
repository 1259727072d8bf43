/*
 * Bridges the game's native code to rewarded video ads, served either through the Garsavan SDK
 * (with AppLovin MAX mediation) or, when mUsingGarsavan is false, through the MaxRewardedAd held
 * in mMaxRewardedAd. init posts SDK setup to the main looper. Its callback records the outcome in
 * volatile flags, starts the first load and a periodic refresh, and reports the result to native
 * code through callGarsavanInitCompleted. Loads are guarded by mIsLoadingAd and mIsShowingAd and
 * retried with a doubling delay on one scheduled executor, while the SDK calls themselves run on
 * the main looper. Show, reward, hide and revenue callbacks update the showing flag, queue native
 * callbacks, log Firebase impressions and restore audio and fullscreen.
 */
package com.fenvolia.ads;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.qualetra.zgs.ZGIActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenvolia.fenvolia.JFenvolia;
import com.fenvolia.fenvolia.LifecycleDispatcher;
import com.fenvolia.fenvolia.Native;
import com.garsavan.GarsavanInitCallback;
import com.garsavan.GarsavanInitConfig;
import com.garsavan.GarsavanInitResponse;
import com.garsavan.GarsavanSdk;
import com.garsavan.GarsavanUserGroup;
import com.garsavan.ads.GarsavanAd;
import com.garsavan.ads.GarsavanAdError;
import com.garsavan.ads.GarsavanAds;
import com.garsavan.ads.GarsavanAdsLoadCallback;
import com.garsavan.ads.GarsavanAdsShowCallback;
import com.garsavan.ads.GarsavanMediationInfo;
import com.garsavan.internal.util.GarsavanLogger;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Rewarded-ad bridge between the game's native code and the Garsavan or AppLovin MAX SDKs. Flags are
 * volatile because they are read and written from the main thread, the refresh executor and SDK
 * callbacks.
 */
public class JAdsMediator implements MaxRewardedAdListener, MaxAdRevenueListener {
    /**
     * Activity used for SDK setup, showing ads, audio focus and fullscreen. The runnables copy it
     * to a local before their null checks.
     */
    private volatile ZGIActivity mActivity = null;

    private volatile FirebaseAnalytics mFirebaseAnalytics = null;
    /**
     * Stays off until executeCommand receives enable_zgs_ads_logging, and gates every message sent
     * through log.
     */
    private volatile boolean mPrintLogs = false;

    /**
     * One thread runs both the delayed load steps and the periodic refresh ticks, so a slow task
     * delays the others. The actual SDK load calls are posted onward to the main looper.
     */
    private final ScheduledExecutorService mRefreshExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Set by a show callback and cleared on hide or show failure. While it is set, load calls and
     * refresh ticks are skipped, so no new ad is fetched during a display.
     */
    private volatile boolean mIsShowingAd = false;

    /**
     * Used both as the first delay and as the gap between refresh checks for an ad that is not
     * ready.
     */
    private final long mRefreshTimeInMilliseconds = 64000;
    private final long mInitialLoadDelayInMilliseconds = 1000;
    private final long mMaxLoadDelayInMilliseconds = 64000;
    /**
     * Backoff applied before the next load. A successful load resets it to 1000, and each failure
     * doubles it up to 64000.
     */
    private volatile long mCurrentLoadDelayInMilliseconds = mInitialLoadDelayInMilliseconds;

    private final String mAppLovinSdkKey = "YOUR_APPLOVIN_SDK_KEY";
    private final String mRewardedAdUnitId = "YOUR_REWARDED_AD_UNIT_ID";

    private final String mGarsavanApiKey = "YOUR_GARSAVAN_API_KEY";
    private final String mGarsavanAppId = "YOUR_GARSAVAN_APP_ID";

    /**
     * mInitializing and mInitialized together gate init, the refresh start and the ad methods. Ads
     * are served only when mInitialized is true and mInitializing is false.
     */
    private volatile boolean mInitializing = false;
    private volatile boolean mInitialized = false;
    /**
     * Ensures that startRefreshingExpiredAds schedules at most one refresh loop.
     */
    private volatile boolean mRefreshStarted = false;

    private volatile MaxRewardedAd mMaxRewardedAd = null;
    /**
     * Placement of the latest playVideoRewardAd call that found an ad ready. Reward and revenue
     * callbacks read it later, so a newer play call made before they run changes what they report.
     */
    private volatile String mLastPlacement = "";
    /**
     * Set before a load is scheduled and cleared only by a load success or failure callback. This
     * stops loadGarsavanAd and loadMaxAd from stacking loads.
     */
    private volatile boolean mIsLoadingAd = false;

    /**
     * Privacy choices pushed to Garsavan inside init's posted task and passed on to native code.
     * setPrivacyOptions must run before that task runs for Garsavan to receive them.
     */
    private volatile boolean mHasUserConsent = false;
    private volatile boolean mDoNotSell = true;

    /**
     * sanitizeException cuts reported exception text to this many characters.
     */
    private final int mMaxExceptionLength = 128;
    private final String mNoExceptionValue = "N/A";
    private volatile String mUserId = "";
    private volatile GarsavanUserGroup mGarsavanUserGroup = null;
    /**
     * Outcome flags and exception texts of the last init attempt, copied into the native report.
     * Both init branches reset the AppLovin and load fields to their defaults.
     */
    private volatile boolean mGarsavanFailed = false;
    private volatile boolean mGarsavanThrew = false;
    private volatile boolean mUsingGarsavan = false;
    private volatile boolean mAppLovinThrew = false;
    private volatile boolean mLoadThrew = false;
    private volatile String mGarsavanException = mNoExceptionValue;
    private volatile String mAppLovinException = mNoExceptionValue;
    private volatile String mLoadException = mNoExceptionValue;

    /**
     * Fields declared further down, such as mMainHandler and mApplyFullscreenRunnable, are already
     * set when this body runs, because Java runs field initializers before the constructor body.
     */
    public JAdsMediator(ZGIActivity activity) {
        mActivity = activity;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
    }

    /**
     * Converts the init outcome into native arguments and queues the native garsavanInitCompleted
     * call on JFenvolia's task queue instead of calling it from the SDK callback thread. Exception
     * texts are cut to length here, and the user group is folded into a single case string.
     */
    private void callGarsavanInitCompleted(
        String userId,
        boolean garsavanFailed,
        boolean garsavanThrew,
        boolean usingGarsavan,
        boolean appLovinThrew,
        boolean loadThrew,
        String garsavanException,
        String appLovinException,
        String loadException,
        boolean hasUserConsent,
        boolean doNotSell,
        GarsavanUserGroup garsavanUserGroup
    ) {
        // Ads before launch are allowed in every case except a Garsavan throw, so a failed but
        // non-throwing init still reports true.
        final boolean shouldShowAdsBeforeLaunch = !garsavanThrew;
        final String safeGarsavanException = sanitizeException(garsavanException);
        final String safeAppLovinException = sanitizeException(appLovinException);
        final String safeLoadException = sanitizeException(loadException);

        // For example, a throw gives NO_ADS whatever the group. Otherwise the result is TRIAL only
        // for the TRIAL group, and HOLDOUT for any other group, including the null group left by a
        // smart-floors failure.
        final String initCase = garsavanThrew ? "NO_ADS" : (garsavanUserGroup == GarsavanUserGroup.TRIAL ? "TRIAL" : "HOLDOUT");

        // Only final locals and parameters are captured, so the queued task reports this snapshot
        // even if the fields change before it runs.
        JFenvolia.addNativeTask(new Runnable() {
            public void run() {
                garsavanInitCompleted(
                    initCase,
                    userId,
                    garsavanFailed,
                    garsavanThrew,
                    usingGarsavan,
                    appLovinThrew,
                    loadThrew,
                    shouldShowAdsBeforeLaunch,
                    safeGarsavanException,
                    safeAppLovinException,
                    safeLoadException,
                    hasUserConsent,
                    doNotSell
                );
            }
        });
    }

    /**
     * Adds a class-name prefix and sends the message to Native.log only when mPrintLogs is set.
     */
    private void log(final String log) {
        if (mPrintLogs) Native.log("JAdsMediator: " + log);
    }
    /**
     * For example, null or empty text gives N/A, a 200-character message keeps only its first 128
     * characters, and shorter text passes through unchanged.
     */
    private String sanitizeException(String exceptionDescription) {
        if (exceptionDescription == null || exceptionDescription.isEmpty()) {
            return mNoExceptionValue;
        }

        if (exceptionDescription.length() > mMaxExceptionLength) {
            return exceptionDescription.substring(0, mMaxExceptionLength);
        }

        return exceptionDescription;
    }

    private void resetLoadDelay() {
        mCurrentLoadDelayInMilliseconds = mInitialLoadDelayInMilliseconds;
    }

    // Exponential backoff, capped at the maximum delay.
    private void increaseLoadDelay() {
        if (mCurrentLoadDelayInMilliseconds < mMaxLoadDelayInMilliseconds) {
            // Starting at 1000 ms, successive failures give 2000, 4000, 8000, 16000, 32000 and
            // then 64000, where the delay stays.
            mCurrentLoadDelayInMilliseconds = Math.min(mCurrentLoadDelayInMilliseconds * 2, mMaxLoadDelayInMilliseconds);
        }
    }
    /**
     * Acts once, and only after init has finished. mUsingGarsavan at that moment decides which
     * loop is scheduled. Each tick runs 64 s after the previous one finished and starts a load
     * only when no ad is showing, loading or ready.
     */
    private void startRefreshingExpiredAds() {
        if (!mRefreshStarted && !mInitializing && mInitialized) {
            mRefreshStarted = true;

            if (mUsingGarsavan) {
                mRefreshExecutor.scheduleWithFixedDelay(() -> {
                    if (!mIsShowingAd && !GarsavanSdk.getAds().isRewardedReady(mRewardedAdUnitId) && !mIsLoadingAd) {
                        loadGarsavanAd();
                    }
                }, mRefreshTimeInMilliseconds, mRefreshTimeInMilliseconds, TimeUnit.MILLISECONDS);
            } else {
                mRefreshExecutor.scheduleWithFixedDelay(() -> {
                    if (mMaxRewardedAd != null && !mIsShowingAd && !mMaxRewardedAd.isReady() && !mIsLoadingAd) {
                        loadMaxAd();
                    }
                }, mRefreshTimeInMilliseconds, mRefreshTimeInMilliseconds, TimeUnit.MILLISECONDS);
            }
        }
    }

    public void setPrivacyOptions(boolean hasUserConsent, boolean doNotSell) {
        mHasUserConsent = hasUserConsent;
        mDoNotSell = doNotSell;
    }

    /**
     * Debounces fullscreen requests: each call cancels any pending request and reschedules it 250
     * ms out. Several hide or failure callbacks in a row therefore apply fullscreen once.
     */
    public void setFullscreen() {
        mMainHandler.removeCallbacks(mApplyFullscreenRunnable);
        mMainHandler.postDelayed(mApplyFullscreenRunnable, mFullscreenDebounceInMilliseconds);
    }

    public void adsSound(final boolean playSound) {
        // Mutes AppLovin ad audio when playSound is false and unmutes it when true.
        AppLovinSdk.getInstance(mActivity).getSettings().setMuted(!playSound);
    }

    /**
     * Returns true when a known command was handled. show_mediation_debugger returns false while
     * AppLovin is not yet initialized, and unknown commands also return false.
     */
    public boolean executeCommand(final String command) {
        if (command.equals("show_mediation_debugger")) {
            if (AppLovinSdk.getInstance(mActivity).isInitialized()) {
                mMainHandler.post(() -> {
                    AppLovinSdk.getInstance(mActivity).showMediationDebugger();
                });
                return true;
            }
        } else if (command.equals("disable_creative_debugger")) {
            AppLovinSdk.getInstance(mActivity).getSettings().setCreativeDebuggerEnabled(false);
            return true;
        } else if (command.equals("enable_ads_mediator_verbose_logging")) {
            AppLovinSdk.getInstance(mActivity).getSettings().setVerboseLogging(true);
            return true;
        } else if (command.equals("enable_zgs_ads_logging")) {
            mPrintLogs = true;
            return true;
        } else if (command.equals("enable_garsavan_logging")) {
            GarsavanLogger.setEnableLogs(true);
            return true;
        }

        return false;
    }

    /**
     * Checking and setting mIsLoadingAd happen under the object lock, so concurrent callers cannot
     * both schedule a load. The load waits the current backoff on the executor, then moves to the
     * main looper to call the SDK.
     */
    private synchronized void loadGarsavanAd() {
        if (!mIsLoadingAd && !mIsShowingAd) {
            mIsLoadingAd = true;

            mRefreshExecutor.schedule(() -> {
                mMainHandler.post(() -> {
                    GarsavanSdk.getAds().loadRewarded(mRewardedAdUnitId, new GarsavanAdsLoadCallback() {
                        @Override
                        public void onAdLoadSuccess(GarsavanAd garsavanAd) {
                            resetLoadDelay();
                            mIsLoadingAd = false;
                        }

                        @Override
                        public void onAdLoadFailed(GarsavanAdError garsavanAdError) {
                            // Failure doubles the delay, clears the flag and calls loadGarsavanAd
                            // again. Retries therefore continue with growing waits until one
                            // succeeds or an ad starts showing.
                            increaseLoadDelay();
                            mIsLoadingAd = false;
                            loadGarsavanAd();
                        }
                    });
                });
            }, mCurrentLoadDelayInMilliseconds, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Scheduled the same way as loadGarsavanAd. Its loading flag is cleared only in onAdLoaded or
     * onAdLoadFailed.
     */
    private synchronized void loadMaxAd() {
        if (!mIsLoadingAd && !mIsShowingAd) {
            mIsLoadingAd = true;

            mRefreshExecutor.schedule(() -> {
                mMainHandler.post(() -> {
                    mMaxRewardedAd.loadAd();
                });
            }, mCurrentLoadDelayInMilliseconds, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Only a call made while neither initializing nor initialized starts setup. The SDK work runs
     * on the main looper, and its result arrives through GarsavanInitCallback.
     */
    public void init(final String userId) {
        log("public void init(String userId) - \"userId\" -> \"" + userId + "\".");

        if (!mInitializing && !mInitialized) {
            mInitializing = true;
            mInitialized = false;
            mUserId = userId;

            mMainHandler.post(() -> {
                try {
                    // Privacy settings go to Garsavan before initialize, so the SDK starts with
                    // them.
                    GarsavanAds.Companion.getPrivacySettings().setHasUserConsent(mHasUserConsent, mActivity);
                    GarsavanAds.Companion.getPrivacySettings().setDoNotSell(mDoNotSell, mActivity);

                    GarsavanSdk.initialize(
                        mActivity,
                        new GarsavanInitConfig(mGarsavanApiKey, mGarsavanAppId, userId),
                        new GarsavanMediationInfo(
                            GarsavanMediationInfo.GarsavanMediationType.MAX, mAppLovinSdkKey, new HashMap<>()
                        ),
                        new GarsavanInitCallback() {
                            @Override
                            public void onInit(GarsavanInitResponse garsavanInitResponse) {
                                mInitializing = false;
                                mInitialized = true;

                                // A missing or unsuccessful smart-floors result counts as failed,
                                // but mUsingGarsavan is still set true below. Ads keep going through
                                // Garsavan and the user is reported as holdout.
                                mGarsavanFailed = garsavanInitResponse.getSmartFloors() == null || !garsavanInitResponse.getSmartFloors().isSuccess();
                                mGarsavanThrew = false;

                                mUsingGarsavan = true;
                                mAppLovinThrew = false;
                                mLoadThrew = false;

                                mGarsavanException = mNoExceptionValue;
                                mAppLovinException = mNoExceptionValue;
                                mLoadException = mNoExceptionValue;

                                // A null smart-floors result leaves the group null, which
                                // callGarsavanInitCompleted reports as HOLDOUT.
                                mGarsavanUserGroup = garsavanInitResponse.getSmartFloors() != null
                                    ? garsavanInitResponse.getSmartFloors().getUserGroup()
                                    : null;

                                // The first load starts after the current delay, normally 1000 ms.
                                // The refresh loop started next reloads ads that stop being ready
                                // later.
                                loadGarsavanAd();
                                startRefreshingExpiredAds();

                                if (!mGarsavanFailed) {
                                    if (mGarsavanUserGroup == GarsavanUserGroup.TRIAL) {
                                        log(
                                            "public void init(String userId) - (GarsavanSdk.initialize case 1) Using Garsavan trial. \"garsavanException\" -> \"" + mGarsavanException + "\"."
                                        );
                                    } else {
                                        log(
                                            "public void init(String userId) - (GarsavanSdk.initialize case 2) Using Garsavan holdout (standard). \"garsavanException\" -> \"" + mGarsavanException + "\"."
                                        );
                                    }
                                } else {
                                    log(
                                        "public void init(String userId) - (GarsavanSdk.initialize case 3) Using Garsavan holdout (due to failure). \"garsavanException\" -> \"" + mGarsavanException + "\"."
                                    );
                                }

                                callGarsavanInitCompleted(
                                    mUserId,
                                    mGarsavanFailed,
                                    mGarsavanThrew,
                                    mUsingGarsavan,
                                    mAppLovinThrew,
                                    mLoadThrew,
                                    mGarsavanException,
                                    mAppLovinException,
                                    mLoadException,
                                    mHasUserConsent,
                                    mDoNotSell,
                                    mGarsavanUserGroup
                                );
                            }
                        }
                    );
                } catch (Throwable t) {
                    // Because mInitializing stays true, later init calls and both rewarded-ad
                    // methods take their do-nothing branches.
                    mInitializing = true;
                    mInitialized = false;

                    mGarsavanFailed = false;
                    mGarsavanThrew = true;
                    mUsingGarsavan = false;
                    mAppLovinThrew = false;
                    mLoadThrew = false;

                    // Only the exception text is kept, cut to 128 characters. String.valueOf gives
                    // the exception's class name and message.
                    mGarsavanException = sanitizeException(String.valueOf(t));
                    mAppLovinException = mNoExceptionValue;
                    mLoadException = mNoExceptionValue;
                    mGarsavanUserGroup = null;

                    log(
                        "public void init(String userId) - (GarsavanSdk.initialize case 4) No ads due to exception. \"garsavanException\" -> \"" + t + "\"."
                    );

                    callGarsavanInitCompleted(
                        mUserId,
                        mGarsavanFailed,
                        mGarsavanThrew,
                        mUsingGarsavan,
                        mAppLovinThrew,
                        mLoadThrew,
                        mGarsavanException,
                        mAppLovinException,
                        mLoadException,
                        mHasUserConsent,
                        mDoNotSell,
                        mGarsavanUserGroup
                    );
                }
            });

            // Runs right away on the calling thread and does not wait for the Garsavan result.
            FirebaseAnalytics.getInstance(mActivity).setUserId(mUserId);
        }
    }

    /**
     * Interstitials are never reported available, and the paired play method does nothing.
     */
    public boolean isInterstitialAdAvailable(final String placement) {
        return false;
    }

    public void playInterstitialAd(final String placement) {

    }

    /**
     * Returns false until init completes. After that it asks whichever backend was chosen whether
     * a rewarded ad is ready.
     */
    public boolean isVideoRewardAdAvailable(final String placement) {
        if (!mInitializing && mInitialized) {
            if (mUsingGarsavan) {
                if (GarsavanSdk.getAds().isRewardedReady(mRewardedAdUnitId)) {
                    return true;
                }
            } else {
                if (mMaxRewardedAd != null && mMaxRewardedAd.isReady()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Re-checks readiness before showing and stores the placement first, so the reward callback
     * can report it. Nothing happens when no ad is ready.
     */
    public void playVideoRewardAd(final String placement) {
        if (!mInitializing && mInitialized) {
            if (mUsingGarsavan) {
                if (GarsavanSdk.getAds().isRewardedReady(mRewardedAdUnitId)) {
                    mLastPlacement = placement;

                    mMainHandler.post(() -> {
                        GarsavanSdk.getAds().showRewarded(
                            mActivity,
                            mRewardedAdUnitId,
                            null,
                            null,
                            new GarsavanAdsShowCallback() {
                                @Override
                                public void onAdShowSuccess(GarsavanAd garsavanAd) {
                                    // Marks the ad as showing, so refresh ticks and load calls
                                    // stand aside until hide or failure.
                                    mIsShowingAd = true;
                                }

                                @Override
                                public void onAdShowFailed(GarsavanAd garsavanAd, GarsavanAdError garsavanAdError) {
                                    // The flag is cleared before loadGarsavanAd so its guard lets
                                    // the next load through. Hide follows the same steps.
                                    mIsShowingAd = false;

                                    resumeAudioAfterAd();
                                    setFullscreen();
                                    loadGarsavanAd();
                                }

                                @Override
                                public void onAdHidden(GarsavanAd garsavanAd) {
                                    mIsShowingAd = false;

                                    resumeAudioAfterAd();
                                    setFullscreen();
                                    loadGarsavanAd();
                                }

                                @Override
                                public void onAdClicked(GarsavanAd garsavanAd) {
                                    
                                }

                                @Override
                                public void onAdRewarded(GarsavanAd garsavanAd) {
                                    // Sends the reward to native code on the task queue, with the
                                    // placement read from mLastPlacement when the task runs.
                                    JFenvolia.addNativeTask(new Runnable() {
                                        @Override
                                        public void run() {
                                            videoPlacementConfirmed(mLastPlacement);
                                        }
                                    }
                                    );
                                }

                                @Override
                                public void onAdRevenuePaid(GarsavanAd garsavanAd) {
                                    if (garsavanAd != null) {
                                        Bundle params = new Bundle();
                                        // A null revenue is logged as 0.0, which the ad_revenue
                                        // payload shows as "0.0".
                                        double revenue = garsavanAd.getRevenue() != null ? garsavanAd.getRevenue() : 0.0;
                                        LifecycleDispatcher lifecycle = mActivity.jlifecycle();
                                        // The platform label follows the init user group: garsavan
                                        // for TRIAL and appLovin for anything else.
                                        params.putString(
                                            FirebaseAnalytics.Param.AD_PLATFORM,
                                            mGarsavanUserGroup == GarsavanUserGroup.TRIAL ? "garsavan" : "appLovin"
                                        );
                                        params.putString(FirebaseAnalytics.Param.AD_SOURCE, garsavanAd.getNetworkName());
                                        params.putString(FirebaseAnalytics.Param.AD_FORMAT, garsavanAd.getAdFormat());
                                        params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, garsavanAd.getAdUnitId());
                                        params.putString("instance_name", mLastPlacement);
                                        params.putDouble(FirebaseAnalytics.Param.VALUE, revenue); // In USD
                                        params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");

                                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params);

                                        // When the lifecycle dispatcher is null, only the Firebase
                                        // impression is logged.
                                        if (lifecycle != null) {
                                            lifecycle.trackEvent(
                                                "ad_revenue",
                                                String.format("{\"%s\": \"%s\", \"%s\": \"%s\"}", "Revenue", revenue, "currency", "USD")
                                            );
                                        }
                                    }
                                }
                            }
                        );
                    });
                }
            } else {
                if (mMaxRewardedAd != null && mMaxRewardedAd.isReady()) {
                    mLastPlacement = placement;
                    // The placement is passed to MAX as its placement name and also saved for the
                    // reward callback.
                    mMainHandler.post(() -> {
                        mMaxRewardedAd.showAd(placement, mActivity);
                    });
                }
            }
        }
    }

    public boolean isShowingAd() {
        return mIsShowingAd;
    }

    /**
     * Requests lasting focus on the music stream without a focus listener, so later focus changes
     * are not delivered here.
     */
    public void restoreAudio() {
        AudioManager audioManager = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Sound is resumed only while the activity is resumed for UI actions. Otherwise nothing is
     * queued and native sound is not told to resume.
     */
    private void resumeAudioAfterAd() {
        final ZGIActivity activity = mActivity;
        if (activity != null && activity.isResumedForUiActions()) {
            JFenvolia.addNativeTask(new Runnable() {
                @Override
                public void run() {
                    resumeSoundAfterAd();
                }
            });
        }
    }

    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        // A successful MAX load resets the backoff to 1000 ms and frees the loading flag for the
        // next load.
        resetLoadDelay();
        mIsLoadingAd = false;
    }

    @Override
    public void onAdDisplayed(final MaxAd maxAd) {
        mIsShowingAd = true;
    }

    @Override
    public void onAdHidden(final MaxAd maxAd) {
        // Clears the showing flag before loadMaxAd, so the guard in loadMaxAd lets the next load
        // through.
        mIsShowingAd = false;

        resumeAudioAfterAd();
        setFullscreen();

        if (mMaxRewardedAd != null) {
            loadMaxAd();
        }
    }

    @Override
    public void onAdClicked(final MaxAd maxAd) {

    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError maxError) {
        increaseLoadDelay();
        mIsLoadingAd = false;

        // Failure leads to a retry after a doubled delay, matching the Garsavan load path.
        if (mMaxRewardedAd != null) {
            loadMaxAd();
        }
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError maxError) {
        // Display failure is handled like a hide: the showing flag is cleared, audio and
        // fullscreen are restored, and a new load is started.
        mIsShowingAd = false;

        resumeAudioAfterAd();
        setFullscreen();

        if (mMaxRewardedAd != null) {
            loadMaxAd();
        }
    }

    @Override
    public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward) {
        // Sends the reward to native code on its task queue, reporting the placement saved by
        // playVideoRewardAd.
        JFenvolia.addNativeTask(new Runnable() {
            @Override
            public void run() {
                videoPlacementConfirmed(mLastPlacement);
            }
        });
    }

    @Override
    public void onAdRevenuePaid(final MaxAd ad) {
        if (ad != null) {
            Bundle params = new Bundle();
            double revenue = ad.getRevenue();
            LifecycleDispatcher lifecycle = mActivity.jlifecycle();
            // On this path every impression is labeled appLovin, whatever the init user group.
            params.putString(FirebaseAnalytics.Param.AD_PLATFORM, "appLovin");
            params.putString(FirebaseAnalytics.Param.AD_SOURCE, ad.getNetworkName());
            params.putString(FirebaseAnalytics.Param.AD_FORMAT, ad.getFormat().getLabel());
            params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, ad.getAdUnitId());
            params.putString("instance_name", mLastPlacement);
            params.putDouble(FirebaseAnalytics.Param.VALUE, revenue); // In USD
            params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");

            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params);

            if (lifecycle != null) {
                // Same payload shape as the Garsavan path. For example, 0.0125 gives {"Revenue":
                // "0.0125", "currency": "USD"}.
                lifecycle.trackEvent(
                    "ad_revenue",
                    String.format("{\"%s\": \"%s\", \"%s\": \"%s\"}", "Revenue", revenue, "currency", "USD")
                );
            }
        }
    }

    /**
     * Native entry points. Every call to them in this class goes through JFenvolia.addNativeTask
     * rather than being made straight from an SDK callback.
     */
    public static native void videoPlacementConfirmed(String placement);

    public static native void resumeSoundAfterAd();

    /**
     * result receives the NO_ADS, TRIAL or HOLDOUT case computed in callGarsavanInitCompleted.
     */
    public static native void garsavanInitCompleted(
        String result,
        String userId,
        boolean garsavanFailed,
        boolean garsavanThrew,
        boolean usingGarsavan,
        boolean appLovinThrew,
        boolean loadThrew,
        boolean shouldShowAdsBeforeLaunch,
        String garsavanException,
        String appLovinException,
        String loadException,
        boolean hasUserConsent,
        boolean doNotSell
    );

    /**
     * All SDK load, show and debugger calls are posted through this main-looper handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final long mFullscreenDebounceInMilliseconds = 250;
    /**
     * Applies fullscreen only when the activity is resumed for UI actions and has window focus.
     * Otherwise the request is dropped, not retried.
     */
    private final Runnable mApplyFullscreenRunnable = new Runnable() {
        @Override
        public void run() {
            final ZGIActivity activity = mActivity;
            if (activity == null || !activity.isResumedForUiActions() || !activity.hasWindowFocus()) {
                return;
            }

            activity.setFullScreenMode();
        }
    };
}

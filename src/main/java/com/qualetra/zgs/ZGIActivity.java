/*
 * Hosts the game. onCreate builds the platform helpers, registers most of them with a
 * LifecycleDispatcher that then receives every lifecycle callback and activity result, and may
 * queue WebView warm-up steps on a UiTaskSequencer. It then starts a StartupCoordinator whose
 * completion callback creates the GL view, sets it as content and enters full screen. Until that
 * callback runs, glView_ is null, so the lifecycle and back-press handlers check for it.
 */
package com.qualetra.zgs;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fenvolia.ads.JAdsMediator;
import com.fenvolia.analytics.JAppsFlyer;
import com.fenvolia.analytics.JFacebook;
import com.fenvolia.analytics.JTune;
import com.fenvolia.fenvolia.JFenvolia;
import com.fenvolia.fenvolia.JGameAnalytics;
import com.fenvolia.fenvolia.LifecycleDispatcher;
import com.fenvolia.flaresdk.JFlareSDK;
import com.fenvolia.gpgs.JGPGS;
import com.fenvolia.haptic.JHaptic;
import com.fenvolia.haptic.PlatformCalls;
import com.fenvolia.iaps.JPurchases;
import com.fenvolia.notifications.FeedbackRequestService;
import com.fenvolia.notifications.JAppboy;
import com.fenvolia.notifications.JNotifications;
import com.fenvolia.video.FenvoliaVideoPlayer;

/**
 * The game activity. It runs the start-up coordinator, then shows the game view with the casket
 * paths it is handed. The engine reads the helpers below through JNI.
 */
public class ZGIActivity extends Activity
{
    public JFenvolia jfenvolia;
    public JHaptic jhaptic;
    public JPurchases jpurchases;
    public JFlareSDK jflaresdk;
    public JGPGS jgpgs;
    public JAdsMediator jadsmediator;
    public JNotifications jnotifications;
    public JAppboy jappboy;

    private LifecycleDispatcher jlifecycle_;
    private UiTaskSequencer sequencer_;
    private StartupCoordinator startupCoordinator_;
    private ZGIGLView glView_;
    /**
     * True from onResume to onPause. It is set before the helpers hear of the resume and cleared
     * before they hear of the pause, so they see the new state.
     */
    private boolean resumed_;

    public UiTaskSequencer sequencer()
    {
        return sequencer_;
    }

    /** Null once the activity is destroyed. */
    public LifecycleDispatcher jlifecycle()
    {
        return jlifecycle_;
    }

    public boolean isResumedForUiActions()
    {
        return resumed_ && !isFinishing();
    }

    public void setFullScreenMode()
    {
        Window window = getWindow();
        // The display-cutout mode exists only from API 28, so older devices go straight to the
        // system UI flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams attributes = window.getAttributes();
            PlatformCalls.setLayoutInDisplayCutoutMode(attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            window.setAttributes(attributes);
        }
        // Sticky immersive mode hides the status and navigation bars, while the LAYOUT flags let
        // content draw under them, so bars that appear for a moment don't resize the view.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        jlifecycle_ = new LifecycleDispatcher(this);
        sequencer_ = new UiTaskSequencer(this, 1);
        jfenvolia = new JFenvolia(this);
        jhaptic = new JHaptic(this);
        // JHaptic is never added to the dispatcher, so it gets onCreate directly here and no later
        // callbacks. jfenvolia and jadsmediator are kept the same way, outside the dispatcher.
        jhaptic.onCreate(savedInstanceState);
        jpurchases = new JPurchases(this);
        jlifecycle_.Add(jpurchases);
        jflaresdk = new JFlareSDK(this);
        jlifecycle_.Add(jflaresdk);
        jgpgs = new JGPGS(this);
        jlifecycle_.Add(jgpgs);
        jadsmediator = new JAdsMediator(this);
        JTune.applicationInit(getApplication(), "YOUR_TUNE_ADVERTISER_ID", "YOUR_TUNE_CONVERSION_KEY");
        jlifecycle_.Add(new JAppsFlyer(this, "YOUR_APPSFLYER_DEV_KEY"));
        jlifecycle_.Add(new JFacebook(this));
        jlifecycle_.Add(new JTune(this));
        jlifecycle_.Add(new JGameAnalytics(this, "YOUR_GAMEANALYTICS_GAME_KEY", "YOUR_GAMEANALYTICS_SECRET_KEY"));
        jlifecycle_.Add(new JAdjustMediator(this));
        jnotifications = new JNotifications(this);
        jlifecycle_.Add(jnotifications);
        jappboy = new JAppboy(this);
        jlifecycle_.Add(jappboy);

        // The warm-up steps are queued only when trySchedule returns true, and they are handed
        // over in the order listed.
        if (WebViewPreloader.trySchedule())
        {
            sequencer_.submitBeforeStart(
                    () -> WebViewPreloader.warmProviderOffUiThread(getApplicationContext()),
                    WebViewPreloader::createWebViewOnUiThread,
                    WebViewPreloader::warmSafeBrowsingOnUiThread,
                    activity -> WebViewPreloader.loadBlankOnUiThread());
        }

        // The dispatcher's onCreate runs after every Add above, so each registered helper receives
        // it.
        jlifecycle_.onCreate(savedInstanceState);
        // The intent is reported both here and in onNewIntent, so an intent that launches the
        // activity and one delivered to the running activity both reach the feedback service.
        FeedbackRequestService.sendPushMessageFeedback(getIntent());

        startupCoordinator_ = StartupCoordinatorFactory.create(this, caskets -> {
            glView_ = new ZGIGLView(this, this, caskets.toArray(new String[0]));
            setContentView(glView_);
            setFullScreenMode();
        });
        startupCoordinator_.start();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        FeedbackRequestService.sendPushMessageFeedback(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        jlifecycle_.onStart();
        startupCoordinator_.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed_ = true;
        jlifecycle_.onResume();
        startupCoordinator_.onResume();
        // The coordinator may not have produced the view yet, so resume and pause can arrive
        // before glView_ exists.
        if (glView_ != null)
            glView_.onResume();
    }

    @Override
    protected void onPause()
    {
        // Pause undoes resume in exact reverse order: the flag, then the view, the coordinator and
        // the helpers, with the superclass last.
        resumed_ = false;
        if (glView_ != null)
            glView_.onPause();
        startupCoordinator_.onPause();
        jlifecycle_.onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        startupCoordinator_.onStop();
        jlifecycle_.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // The coordinator is destroyed and the dispatcher cleared before the sequencer shuts down
        // and the preloaded WebView is removed, with the superclass last.
        startupCoordinator_.destroy();
        jlifecycle_.onDestroy();
        jlifecycle_ = null;
        sequencer_.shutdown();
        WebViewPreloader.destroyPreloadedWebViewOnUiThread();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        jlifecycle_.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // The coordinator can claim back presses during start-up. Otherwise the game view gets a
        // chance, and the default back handling runs only when neither takes the press.
        if (startupCoordinator_.interceptsBackPressed())
        {
            startupCoordinator_.handleBackPressed();
            return;
        }
        if (glView_ != null && glView_.onBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The value returned by beginInputDispatch goes back to endInputDispatch in finally. That
        // undoes the state set for this touch even if dispatch throws, and a nested dispatch
        // restores the outer one's value.
        Long previous = ZGIGLView.beginInputDispatch(FenvoliaVideoPlayer.recordGameTouchEventForDispatch(event));
        try
        {
            return super.dispatchTouchEvent(event);
        }
        finally
        {
            ZGIGLView.endInputDispatch(previous);
        }
    }
}

/*
 * Runs a video in its own activity and keeps a process-wide flag, guarded by lock_, that the
 * game's input path reads. playVideo raises the flag and launches the activity. onCreate registers
 * the activity as current_ and builds the player. Completion, error, back or stopVideo finish it,
 * and onDestroy releases the player and lowers the flag. Each change of the flag bumps
 * input_generation_, so a touch stamped by recordGameTouchEventForDispatch fails
 * isGameInputGenerationCurrent once a video has started or ended since the stamp.
 */
package com.fenvolia.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import com.fenvolia.fenvolia.Native;
import com.fenvolia.haptic.PlatformCalls;

import java.io.File;

/**
 * Plays one video file full screen. While a video is up the game gets no touches, and touches
 * queued for the game before a video started or ended are dropped: each start and end begins a
 * new input generation.
 */
public class FenvoliaVideoPlayer extends Activity implements SurfaceHolder.Callback
{
    private static final String EXTRA_PATH = "com.fenvolia.video.path";
    private static final String EXTRA_LOOP = "com.fenvolia.video.loop";

    /**
     * Guards current_, playing_, stop_requested_, dropping_gesture_ and each change of
     * input_generation_. It is static because stopVideo and the touch calls have no activity
     * instance.
     */
    private static final Object lock_ = new Object();
    private static FenvoliaVideoPlayer current_ = null;
    private static boolean playing_ = false;
    /** A stopVideo that came before the video's activity existed; that activity then finishes at once. */
    private static boolean stop_requested_ = false;
    /**
     * Set while a video is up, so the rest of that gesture stays dropped after the video ends;
     * only the next ACTION_DOWN clears it.
     */
    private static boolean dropping_gesture_ = false;
    /**
     * Starts at 0 and rises by one on each change of playing_. For example, a touch stamped 4,
     * followed by a video starting (5) and ending (6), is no longer current.
     */
    private static volatile long input_generation_ = 0;

    private MediaPlayer player_ = null;
    private AspectFitSurfaceView surface_ = null;

    public static void playVideo(Activity activity, String path, boolean loop)
    {
        synchronized (lock_)
        {
            // A new play cancels a stop left over from an earlier call, so this activity's
            // onCreate doesn't finish at once.
            stop_requested_ = false;
        }
        // Raised before the activity exists, so touches are refused from this call on and not only
        // once the video shows.
        setPlaying(true);
        Intent intent = new Intent(activity, FenvoliaVideoPlayer.class);
        intent.putExtra(EXTRA_PATH, path);
        intent.putExtra(EXTRA_LOOP, loop);
        activity.startActivity(intent);
    }

    public static void stopVideo()
    {
        final FenvoliaVideoPlayer player;
        synchronized (lock_)
        {
            player = current_;
            // With no activity yet, the stop is remembered so the one being launched finishes in
            // onCreate; with an activity, the flag stays false.
            stop_requested_ = player == null;
        }
        // finish is posted to the UI thread so stopVideo can be called from other threads;
        // playing_ then falls in onDestroy.
        if (player != null)
            player.runOnUiThread(player::finish);
        else
            setPlaying(false);
    }

    public static boolean isVideoPlaying()
    {
        synchronized (lock_)
        {
            return playing_;
        }
    }

    /**
     * Returns the input generation a game touch belongs to, or -1 to drop it: while a video is up,
     * and for the rest of a gesture that began before the video ended.
     */
    public static long recordGameTouchEventForDispatch(MotionEvent event)
    {
        synchronized (lock_)
        {
            if (playing_)
            {
                dropping_gesture_ = true;
                return -1;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                dropping_gesture_ = false;
            return dropping_gesture_ ? -1 : input_generation_;
        }
    }

    public static boolean isGameInputGenerationCurrent(long generation)
    {
        synchronized (lock_)
        {
            return !playing_ && generation == input_generation_;
        }
    }

    private static void setPlaying(boolean playing)
    {
        synchronized (lock_)
        {
            // No change means no new generation, so the second setPlaying(true) from onCreate
            // after playVideo leaves the generation alone.
            if (playing_ == playing)
                return;
            playing_ = playing;
            input_generation_++;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        synchronized (lock_)
        {
            // Finishes without becoming current_, so its onDestroy leaves playing_ untouched.
            if (stop_requested_)
            {
                finish();
                return;
            }
            current_ = this;
        }
        // Needed when the activity is recreated, since the earlier instance's onDestroy lowered
        // the flag; otherwise it is a no-op.
        setPlaying(true);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surface_ = new AspectFitSurfaceView(this);
        root.addView(surface_, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        surface_.getHolder().addCallback(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            PlatformCalls.getOnBackInvokedDispatcher(this).registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::finish);

        startPlayer();
    }

    private void startPlayer()
    {
        String path = getIntent().getStringExtra(EXTRA_PATH);
        player_ = new MediaPlayer();
        try
        {
            // An existing file path is played directly; anything else is opened as an asset, whose
            // descriptor may be closed once setDataSource returns.
            if (new File(path).exists())
            {
                player_.setDataSource(path);
            }
            else
            {
                try (AssetFileDescriptor descriptor = getAssets().openFd(path))
                {
                    player_.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            }
            player_.setLooping(getIntent().getBooleanExtra(EXTRA_LOOP, false));
            player_.setOnVideoSizeChangedListener((mp, width, height) -> surface_.setVideoSize(width, height));
            // The error handler returns true, so the error counts as handled and completion isn't
            // also reported.
            player_.setOnCompletionListener(mp -> finish());
            player_.setOnErrorListener((mp, what, extra) -> { finish(); return true; });
            player_.setOnPreparedListener(MediaPlayer::start);
            player_.prepareAsync();
        }
        catch (Exception e)
        {
            // Any failure to open or set up the source, including a missing path extra, ends the
            // activity, which lowers playing_ in onDestroy.
            Native.log("Failed to play video " + path + ": " + e);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        if (player_ != null)
            player_.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (player_ != null)
            player_.setDisplay(null);
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    protected void onDestroy()
    {
        if (player_ != null)
        {
            // The player is released first. playing_ is lowered only by the activity still
            // registered as current_, so one finished straight from onCreate, or replaced by a
            // newer one, changes nothing.
            player_.release();
            player_ = null;
        }
        synchronized (lock_)
        {
            if (current_ == this)
            {
                current_ = null;
                setPlaying(false);
            }
        }
        super.onDestroy();
    }
}

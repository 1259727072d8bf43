/*
 * Runs the app's startup screen while Play Asset Delivery fetches packs. On the first launch it
 * fades a flare logo in and out, then plays the intro video. Once the marker file exists, start
 * goes straight to the game logo and looping menu music. PadAssetPackClient reports progress,
 * errors and readiness through AssetPackListener. finishIfReady waits for three things: packs
 * ready, cinematic finished and activity resumed. It then tears down the asset client and video,
 * fades the music over ten steps, sets completed and calls listener.onReady with the casket paths;
 * the destroyed and completed flags turn later callbacks into no-ops.
 */
package com.qualetra.zgs.pad;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.qualetra.zgs.StartupCoordinator;
import com.qualetra.zgs.ZGIActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Coordinates Android Play Asset Delivery while presenting the logo, the intro
 * cinematic and the menu music.
 *
 * Once asset readiness and cinematic completion both occur, the listener
 * receives the casket paths.
 */
public final class PadStartupCoordinator implements StartupCoordinator {
    /**
     * Opened with openFd, which works only for assets stored uncompressed in the APK; any failure
     * ends the cinematic.
     */
    private static final String INTRO_ASSET_PATH = "assets/intro.mp4";
    private static final String MUSIC_ASSET_PATH = "pad/music_menu_3.ogg";
    /**
     * Peak cinematic volume; the fade ramps scale up to this level.
     */
    private static final float CINEMATIC_VOLUME = 0.75f;
    /**
     * Length of both the fade-in and the fade-out. For example, 500 ms into the video the volume
     * is 0.25 × 0.75.
     */
    private static final long CINEMATIC_AUDIO_FADE_DURATION_MS = 2000L;
    private static final long CINEMATIC_VOLUME_UPDATE_INTERVAL_MS = 50L;
    private static final long FLARE_LOGO_FADE_DURATION_MS = 1000L;
    private static final long FLARE_LOGO_VISIBLE_DURATION_MS = 2000L;
    private static final long MUSIC_FADE_DURATION_MS = 500L;
    /**
     * 500 ms spread over 10 steps gives 50 ms between volume changes.
     */
    private static final int MUSIC_FADE_STEPS = 10;
    /**
     * Its presence in the no-backup directory means the intro has started playing on this install.
     */
    private static final String CINEMATIC_MARKER = "intro_cinematic_played_v1";

    private final ZGIActivity activity;
    private final PadDownloadView view;
    private final PadAssetPackClient assetPacks;
    /**
     * destroy and finishIfReady remove everything pending on this handler: the logo fade, the
     * volume ramp and the music fade steps.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final File cinematicMarker;
    private final Listener listener;
    /**
     * Sets volume to min(1, position/2000, remaining/2000) × 0.75, so the sound fades in and out.
     * At 9000 ms of a 10000 ms video: min(1, 0.5) × 0.75 = 0.375. It reposts every 50 ms only
     * while playing; startCinematicPlayback restarts it.
     */
    private final Runnable updateCinematicVolume = new Runnable() {
        @Override
        public void run() {
            MediaPlayer player = cinematicPlayer;
            if (!resumed || destroyed || completed || player == null) return;
            try {
                int position = player.getCurrentPosition();
                int duration = player.getDuration();
                float volume = Math.min(1f, position / (float) CINEMATIC_AUDIO_FADE_DURATION_MS);
                if (duration > 0) {
                    int remaining = Math.max(0, duration - position);
                    volume = Math.min(volume, Math.min(
                            1f,
                            remaining / (float) CINEMATIC_AUDIO_FADE_DURATION_MS));
                }
                volume *= CINEMATIC_VOLUME;
                player.setVolume(volume, volume);
                if (player.isPlaying()) {
                    handler.postDelayed(this, CINEMATIC_VOLUME_UPDATE_INTERVAL_MS);
                }
            } catch (IllegalStateException ignored) {}
        }
    };

    /**
     * Set only in onPacksReady and passed unchanged to the listener.
     */
    private List<String> casketPaths;
    /**
     * The surface the video currently draws to; null once that surface is destroyed or the
     * cinematic ends.
     */
    private SurfaceHolder cinematicSurfaceHolder;
    private MediaPlayer cinematicPlayer;
    private MediaPlayer musicPlayer;
    /**
     * Counts fade steps done. It is never reset, so a fade interrupted by a pause continues from
     * the same step when finishing restarts.
     */
    private int musicFadeStep;
    private boolean musicPrepared;
    private boolean cinematicPrepared;
    private boolean resumed;
    private boolean cinematicFinished;
    private boolean packsReady;
    /**
     * Set by the first progress or error report, so a later ready state shows the
     * download-complete screen.
     */
    private boolean assetDeliveryUiShown;
    private boolean completed;
    /**
     * Stops finishIfReady from starting a second fade. It is cleared when a pause interrupts the
     * fade, so onResume can finish again.
     */
    private boolean completionInProgress;
    private boolean destroyed;

    public PadStartupCoordinator(ZGIActivity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.view = new PadDownloadView(activity);
        this.assetPacks = new PadAssetPackClient(activity, new AssetPackListener());
        // The no-backup directory is left out of Android auto backup, so a restored install plays
        // the intro again.
        this.cinematicMarker = new File(activity.getNoBackupFilesDir(), CINEMATIC_MARKER);
    }

    @Override
    public void start() {
        activity.setContentView(view);
        activity.setFullScreenMode();
        view.setRetryAction(assetPacks::retry);
        view.setMobileDataAction(assetPacks::requestMobileDataDownload);
        assetPacks.start();
        // The intro has already started once on this install, so the logo and video are skipped
        // and the music begins at once.
        if (cinematicMarker.exists()) {
            cinematicFinished = true;
            view.showGameLogo();
            startMusic();
        } else {
            view.fadeInFlareLogo(FLARE_LOGO_FADE_DURATION_MS);
            // The fade-out starts 1000 + 2000 = 3000 ms after start, once the fade-in and hold are
            // over.
            handler.postDelayed(
                    this::fadeOutFlareLogo,
                    FLARE_LOGO_FADE_DURATION_MS + FLARE_LOGO_VISIBLE_DURATION_MS);
        }
    }

    @Override
    public void onResume() {
        // Once completed or destroyed, lifecycle events no longer restart players or the asset
        // client.
        if (destroyed || completed) return;
        resumed = true;
        assetPacks.onResume();
        // Both starts do nothing until their player is prepared, so resuming early is harmless.
        startCinematicPlayback();
        startPreparedPlayer(musicPlayer, musicPrepared);
        // Being resumed is one of the conditions, so readiness reached while paused completes
        // here.
        finishIfReady();
    }

    @Override
    public void onPause() {
        resumed = false;
        assetPacks.onPause();
        view.cancelHold();
        // Stops the volume ramp; startCinematicPlayback reposts it on resume.
        handler.removeCallbacks(updateCinematicVolume);
        pause(cinematicPlayer);
        pause(musicPlayer);
    }

    @Override
    public void destroy() {
        destroyed = true;
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        assetPacks.destroy();
        release(cinematicPlayer);
        cinematicPlayer = null;
        cinematicPrepared = false;
        release(musicPlayer);
        musicPlayer = null;
        musicPrepared = false;
    }

    private void fadeOutFlareLogo() {
        // Skips if the cinematic was already finished or the coordinator was torn down during the
        // 3 s logo display.
        if (destroyed || completed || cinematicFinished) return;
        view.fadeOutFlareLogo(FLARE_LOGO_FADE_DURATION_MS, this::startCinematic);
    }

    private void startCinematic() {
        if (destroyed || completed || cinematicFinished) return;

        view.showCinematic();
        SurfaceHolder holder = view.videoSurfaceHolder();
        // The callback stays registered. When the surface is recreated, for example after
        // backgrounding, surfaceCreated reattaches the existing player instead of preparing a new
        // one.
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                cinematicSurfaceHolder = surfaceHolder;
                attachOrPrepareCinematic(surfaceHolder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Only forgets the holder if it is the one in use, so a newer surface is not
                // cleared.
                if (cinematicSurfaceHolder == surfaceHolder) {
                    cinematicSurfaceHolder = null;
                }
                pause(cinematicPlayer);
                if (cinematicPlayer != null) {
                    // Detaches the player from the dying surface; a later surfaceCreated sets a
                    // new display.
                    cinematicPlayer.setDisplay(null);
                }
            }
        });
        // Covers a surface that is already valid when the callback is added. If surfaceCreated
        // also fires, it only sets the display again and retries start.
        if (holder.getSurface().isValid()) {
            cinematicSurfaceHolder = holder;
            attachOrPrepareCinematic(holder);
        }
    }

    private void attachOrPrepareCinematic(SurfaceHolder holder) {
        // The first valid surface prepares the player; later surfaces only reattach it.
        if (cinematicPlayer == null) {
            prepareCinematic(holder);
        } else {
            cinematicPlayer.setDisplay(holder);
            startCinematicPlayback();
        }
    }

    private void prepareCinematic(SurfaceHolder holder) {
        if (cinematicPlayer != null || destroyed || completed) return;
        try (AssetFileDescriptor descriptor = activity.getAssets().openFd(INTRO_ASSET_PATH)) {
            MediaPlayer player = new MediaPlayer();
            // Assigned before setDataSource so a later release can find the player if setup fails.
            cinematicPlayer = player;
            player.setDataSource(
                    descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength());
            // Starts silent; updateCinematicVolume raises the volume once playback begins.
            player.setVolume(0f, 0f);
            player.setDisplay(holder);
            player.setOnVideoSizeChangedListener((changedPlayer, width, height) ->
                    view.setCinematicVideoSize(width, height));
            // Normal completion, a playback error and a setup failure all end in finishCinematic.
            player.setOnCompletionListener(completedPlayer -> finishCinematic());
            player.setOnErrorListener((erroredPlayer, what, extra) -> {
                finishCinematic();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            player.setOnPreparedListener(preparedPlayer -> {
                // The asynchronous prepare can finish after teardown; such a late callback is
                // ignored.
                if (destroyed || completed) return;
                cinematicPrepared = true;
                // Sizes the video view from the prepared player in case no size-change event
                // arrives.
                view.setCinematicVideoSize(player.getVideoWidth(), player.getVideoHeight());
                // Playback starts here only if the activity is resumed and a valid surface exists;
                // otherwise onResume or surfaceCreated retries.
                startCinematicPlayback();
            });
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            finishCinematic();
        }
    }

    /**
     * Failure to create the file is ignored; the only effect is that the intro plays again next
     * launch.
     */
    private void markCinematicPlayed() {
        try {
            File dir = cinematicMarker.getParentFile();
            if (dir != null) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            //noinspection ResultOfMethodCallIgnored
            cinematicMarker.createNewFile();
        } catch (IOException ignored) {
        }
    }

    private void finishCinematic() {
        // The skip button, completion, errors and start failures can all call this, and only the
        // first call acts.
        if (cinematicFinished || destroyed || completed) return;
        cinematicFinished = true;
        view.setSkipEnabled(false, null);
        handler.removeCallbacks(updateCinematicVolume);
        release(cinematicPlayer);
        cinematicPlayer = null;
        cinematicSurfaceHolder = null;
        cinematicPrepared = false;
        view.showGameLogo();
        // Menu music starts only after the cinematic ends, or right away when the intro is
        // skipped.
        startMusic();
        finishIfReady();
    }

    private void startMusic() {
        // Returns early if music was already created, so a second call does not start another
        // player.
        if (musicPlayer != null || destroyed || completed) return;
        try (AssetFileDescriptor descriptor = activity.getAssets().openFd(MUSIC_ASSET_PATH)) {
            MediaPlayer player = new MediaPlayer();
            musicPlayer = player;
            player.setDataSource(
                    descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(),
                    descriptor.getLength());
            player.setLooping(true);
            player.setVolume(0.5f, 0.5f);
            // prepare is synchronous here, unlike the cinematic's prepareAsync.
            player.prepare();
            musicPrepared = true;
            // If paused, the prepared player is started later by onResume through
            // startPreparedPlayer.
            if (resumed) player.start();
        } catch (IOException | RuntimeException e) {
            // If setup fails, there is no music; fadeMusicThenFinish then skips straight to
            // completion.
            release(musicPlayer);
            musicPlayer = null;
            musicPrepared = false;
        }
    }

    private void onPacksReady(List<String> caskets) {
        if (destroyed || completed) return;
        packsReady = true;
        casketPaths = caskets;
        // Show the completed download state when download UI was shown or the
        // cinematic is still running.
        if (assetDeliveryUiShown || !cinematicFinished) {
            view.showDownloadComplete();
        }
        if (!cinematicFinished) {
            // Once packs are ready, the user may skip the rest of the cinematic; skipping calls
            // finishCinematic.
            view.setSkipEnabled(true, this::finishCinematic);
        }
        finishIfReady();
    }

    private void finishIfReady() {
        // For example, if packs become ready while the video is playing, this returns, and
        // finishCinematic calls it again later.
        if (!packsReady || !cinematicFinished || !resumed
                || destroyed || completed || completionInProgress) {
            return;
        }
        completionInProgress = true;
        view.hideProgressUi();
        // Cancels the volume ramp, any pending logo fade and leftover fade steps before the fade
        // starts.
        handler.removeCallbacksAndMessages(null);
        assetPacks.destroy();
        release(cinematicPlayer);
        cinematicPlayer = null;
        cinematicSurfaceHolder = null;
        cinematicPrepared = false;
        fadeMusicThenFinish();
    }

    private void fadeMusicThenFinish() {
        if (destroyed || completed) return;
        // When paused mid-fade, completion waits; onResume calls finishIfReady, which repeats the
        // teardown and continues from musicFadeStep.
        if (!resumed) {
            completionInProgress = false;
            return;
        }
        MediaPlayer player = musicPlayer;
        if (player != null && musicFadeStep < MUSIC_FADE_STEPS) {
            // Step k sets 0.5 × (1 − k/10): 0.5, 0.45, … 0.05 at 50 ms intervals. Step 10 falls
            // through to release.
            float volume = 0.5f * (1f - musicFadeStep / (float) MUSIC_FADE_STEPS);
            player.setVolume(volume, volume);
            musicFadeStep++;
            handler.postDelayed(
                    this::fadeMusicThenFinish,
                    MUSIC_FADE_DURATION_MS / MUSIC_FADE_STEPS);
            return;
        }

        // A null music player reaches this point directly, skipping the fade.
        release(player);
        musicPlayer = null;
        musicPrepared = false;
        completionInProgress = false;
        // completed is set before the callback, so any re-entry from listener.onReady is ignored.
        completed = true;
        listener.onReady(casketPaths);
    }

    /**
     * isPlaying and pause throw IllegalStateException in invalid player states; such calls are
     * ignored.
     */
    private static void pause(MediaPlayer player) {
        try {
            if (player != null && player.isPlaying()) player.pause();
        } catch (IllegalStateException ignored) {}
    }

    private void startCinematicPlayback() {
        // Any caller may run before the other conditions hold; the last one to become true starts
        // playback.
        if (!resumed || !cinematicPrepared || cinematicPlayer == null
                || cinematicSurfaceHolder == null
                || !cinematicSurfaceHolder.getSurface().isValid()) return;
        try {
            cinematicPlayer.start();
            handler.removeCallbacks(updateCinematicVolume);
            // Runs the ramp at once to set the starting volume, instead of waiting for the first
            // 50 ms tick.
            updateCinematicVolume.run();
            // The marker is written when playback actually starts, so an intro that is interrupted
            // is still skipped next launch.
            markCinematicPlayed();
        } catch (IllegalStateException ignored) {
            // A failed start ends the cinematic instead of leaving the screen stuck on a blank
            // video.
            finishCinematic();
        }
    }

    private static void startPreparedPlayer(MediaPlayer player, boolean prepared) {
        // start before preparation throws, so the prepared flag must be checked first.
        if (player == null || !prepared) return;
        try {
            player.start();
        } catch (IllegalStateException ignored) {}
    }

    private static void release(MediaPlayer player) {
        if (player == null) return;
        try {
            player.release();
        } catch (RuntimeException ignored) {}
    }

    /**
     * Forwards asset client events to the view and the coordinator's state flags.
     */
    private final class AssetPackListener implements PadAssetPackClient.Listener {
        @Override
        public void onProgress(PadAssetPackClient.Progress progress) {
            // Any progress or error report means download UI was shown, so readiness later shows
            // the completed state.
            assetDeliveryUiShown = true;
            view.updateProgress(progress);
        }

        @Override
        public void onReady(List<String> caskets) {
            onPacksReady(caskets);
        }

        @Override
        public void onError(String error) {
            assetDeliveryUiShown = true;
            view.showError(error);
        }
    }
}

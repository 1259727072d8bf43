/*
 * Drives Play Asset Delivery for every pack the manifest lists, then hands the listener the sorted
 * casket file paths found in the installed packs. Lifecycle calls (start, onResume, onPause,
 * destroy) gate all work through the started and resumed flags. A getPackStates refresh or a
 * fetch, each tracked by a ticketed task with a 30-second timeout, feeds pack snapshots into
 * shared maps. Those maps drive progress reports, the confirmation dialog, stall detection with
 * user-triggered restarts, and periodic polling. Once every pack has a location, mounting walks
 * the packs one main-thread message at a time and checks each against the manifest before onReady
 * fires once.
 */
package com.qualetra.zgs.pad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualetra.zgs.R;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Delivers the manifest's asset packs through Play Asset Delivery and, once every declared pack
 * is installed, collects their casket files and hands them to the listener.
 */
final class PadAssetPackClient {
    private static final String TAG = "PadAssetPackClient";
    // Timeout for getPackStates()/fetch() requests and for an expected cancellation update.
    private static final long PLAY_TASK_TIMEOUT_MS = 30_000L;
    // Interval for polling pack states while a download is still in progress.
    private static final long STALLED_DOWNLOAD_REFRESH_MS = 60_000L;

    /**
     * Callbacks for delivery progress, the final casket list and user-facing error messages.
     * onReady is only reached through finishMounting, which sets readyDelivered first, and
     * reportError stops once readyDelivered is set, so nothing is reported after success.
     */
    interface Listener {
        void onProgress(Progress progress);

        void onReady(List<String> caskets);

        void onError(String message);
    }

    /**
     * Phases shown to the user. publishProgress picks all of them except MOUNTING, which only
     * publishMountingProgress reports.
     */
    enum Phase {
        DOWNLOADING,
        TRANSFERRING,
        MOUNTING,
        WAITING_FOR_WIFI,
        REQUIRES_CONFIRMATION,
        FAILED
    }

    /**
     * Immutable snapshot passed to onProgress. errorCode and failureStatus are zero unless
     * publishProgress found a FAILED or CANCELED pack, which also sets the phase to FAILED.
     */
    static final class Progress {
        final Phase phase;
        final long downloadedBytes;
        final long totalBytes;
        final long waitingForWifiBytes;
        final int percentage;
        final int errorCode;
        final int failureStatus;

        Progress(Phase phase, long downloadedBytes, long totalBytes, long waitingForWifiBytes,
                 int percentage, int errorCode, int failureStatus) {
            this.phase = phase;
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
            this.waitingForWifiBytes = waitingForWifiBytes;
            this.percentage = percentage;
            this.errorCode = errorCode;
            this.failureStatus = failureStatus;
        }

        int percentage() { return percentage; }
    }

    private final Activity activity;
    private final AssetPackManager manager;
    private final PadPackManifest manifest;
    /**
     * Manifest order of the packs; it fixes the order in which packs are mounted and their caskets
     * listed.
     */
    private final List<String> packNames;
    /**
     * Sum of manifest caskets over all packs; it is the denominator of the mounting percentage.
     */
    private final int expectedCasketCount;
    private final Listener listener;
    /**
     * Latest known state per manifest pack. Entries are dropped when a snapshot omits the pack or
     * when a stalled pack is restarted.
     */
    private final Map<String, AssetPackState> states = new HashMap<>();
    /**
     * Last positive total size per pack, kept so a later state that reports zero bytes to download
     * does not erase a known total.
     */
    private final Map<String, Long> packTotalBytes = new HashMap<>();
    /**
     * Packs whose fetch is considered outstanding; a pack in this set is filtered out of new fetch
     * requests so it is not asked for twice.
     */
    private final Set<String> requestedPacks = new HashSet<>();
    /**
     * Packs reported as stalled and waiting for retry(). While it is non-empty, polling is not
     * scheduled and normal progress is not published.
     */
    private final Set<String> stalledPacksForRetry = new HashSet<>();
    /**
     * Packs re-requested after a stall. Progress stays hidden until a state for them arrives or
     * their restart is abandoned, and each removal resets the delivery progress tracker.
     */
    private final Set<String> restartingPacks = new HashSet<>();
    /**
     * Restart packs whose expected cancellation update arrived while their fetch was still
     * running; onFetchSuccess then queues a refresh.
     */
    private final Set<String> cancellationRefreshAfterFetch = new HashSet<>();
    private final PadDownloadWatchdog downloadWatchdog = new PadDownloadWatchdog();
    private final PadDeliveryProgressTracker deliveryProgress = new PadDeliveryProgressTracker();
    private final PadRestartCancellationGuard restartCancellationGuard =
            new PadRestartCancellationGuard();
    private final PadConfirmationRetryGuard confirmationRetryGuard =
            new PadConfirmationRetryGuard();
    /**
     * Ticketed tasks: start() returns a ticket, and a result or timeout whose ticket finish()
     * rejects is ignored, so stale callbacks do nothing.
     */
    private final PadPlayTaskState refreshTask = new PadPlayTaskState();
    private final PadPlayTaskState fetchTask = new PadPlayTaskState();
    /**
     * Refreshes asked for while a fetch was in flight, replayed once the fetch succeeds.
     */
    private final PadDeferredRefreshQueue deferredRefreshes = new PadDeferredRefreshQueue();
    /**
     * Packs queued for the next fetch; startPendingFetchIfPossible drains it when no fetch is
     * running.
     */
    private final PadFetchRequestQueue pendingFetchPacks = new PadFetchRequestQueue();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AssetPackStateUpdateListener stateListener = this::onStateUpdate;
    /**
     * Single runnable instance, so removeCallbacks in cancelStalledDownloadRefresh can find the
     * posted poll.
     */
    private final Runnable stalledDownloadRefresh = this::onStalledDownloadRefresh;
    private final PadDownloadRefreshSchedule stalledDownloadRefreshSchedule =
            new PadDownloadRefreshSchedule();
    /**
     * Asset directories captured when mounting starts, indexed in the same order as packNames.
     */
    private final List<String> mountingAssetPaths = new ArrayList<>();
    private final List<String> mountingCasketPaths = new ArrayList<>();
    /**
     * Packs of the fetch currently in flight. finishFetch clears it, so isCurrentFetchPack turns
     * false as soon as that fetch ends.
     */
    private final List<String> fetchRequestPacks = new ArrayList<>();

    private boolean started;
    private boolean resumed;
    private boolean listenerRegistered;
    private boolean readyDelivered;
    /**
     * Set while the Play confirmation dialog is open; it blocks a second dialog and stops
     * activateForeground from refreshing.
     */
    private boolean confirmationShowing;
    /**
     * Dialog outcome that arrived while paused, applied on the next foreground activation.
     */
    private ConfirmationResult pendingConfirmationResult;
    /**
     * Becomes true once any progress or error has reached the listener; mounting progress is only
     * published when it is true.
     */
    private boolean deliveryUiReported;
    /**
     * Set by retry() when stalled packs exist, so the next snapshot restarts them in
     * restartStalledPacksAfterRefresh.
     */
    private boolean stalledRetryPending;
    private long latestDownloadedBytes;
    private long latestTotalBytes;
    private boolean mountingInProgress;
    private boolean mountingProgressEnabled;
    private int nextMountingPackIndex;
    private int mountedCasketCount;
    /**
     * Accumulated intent of the refresh in flight: whether its snapshot should fetch missing
     * packs, and whether it counts towards stall detection.
     */
    private boolean refreshShouldFetch;
    private boolean refreshCountsForStall;

    /**
     * Counts expected caskets up front; for example, two packs listing 3 and 2 caskets give
     * expectedCasketCount = 5.
     */
    PadAssetPackClient(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.manager = AssetPackManagerFactory.getInstance(activity.getApplicationContext());
        this.manifest = PadPackManifest.load(activity);
        this.packNames = manifest.packNames();
        int casketCount = 0;
        for (String packName : packNames)
            casketCount += manifest.casketsForPack(packName).size();
        this.expectedCasketCount = casketCount;
    }

    /**
     * Idempotent. Work only begins once onResume has also set resumed, because activateForeground
     * checks both flags.
     */
    void start() {
        if (started) return;
        started = true;
        activateForeground();
    }

    void onResume() {
        resumed = true;
        activateForeground();
    }

    /**
     * Pausing stops listening for updates and polling and drops refresh intent and queued fetches.
     * A fetch already in flight is left to finish, and its result is not applied while paused.
     */
    void onPause() {
        resumed = false;
        unregisterListener();
        cancelStalledDownloadRefresh();
        preparePlayTasksForPause();
    }

    /**
     * User retry. It is ignored once ready, while mounting, or while a fetch is running, because
     * the fetch result may still change pack states.
     */
    void retry() {
        if (!resumed || readyDelivered || mountingInProgress)
            return;
        if (fetchTask.isInFlight()) {
            Log.i(TAG, "Ignoring PAD retry while a fetch request is still in flight.");
            return;
        }
        pendingFetchPacks.clear();
        confirmationRetryGuard.retry();
        if (!stalledPacksForRetry.isEmpty()) {
            // Drop any in-flight refresh so the stalled packs are restarted from a fresh snapshot.
            supersedeRefreshTask();
            stalledRetryPending = true;
        } else {
            // With no stalled packs, clearing the watchdog restarts stall detection from fresh
            // samples.
            downloadWatchdog.clear();
        }
        refreshAndFetchMissing();
    }

    void requestMobileDataDownload() {
        showConfirmationDialog();
    }

    /**
     * Tears everything down. Removing all handler messages drops pending timeouts, polls and
     * mounting steps, and clearing started makes any late Play callback return early.
     */
    void destroy() {
        resumed = false;
        started = false;
        cancelStalledDownloadRefresh();
        handler.removeCallbacksAndMessages(null);
        refreshTask.reset();
        fetchTask.reset();
        refreshShouldFetch = false;
        refreshCountsForStall = false;
        deferredRefreshes.clear();
        stalledRetryPending = false;
        unregisterListener();
        states.clear();
        packTotalBytes.clear();
        requestedPacks.clear();
        stalledPacksForRetry.clear();
        restartingPacks.clear();
        cancellationRefreshAfterFetch.clear();
        downloadWatchdog.clear();
        deliveryProgress.reset();
        restartCancellationGuard.clear();
        confirmationRetryGuard.clear();
        fetchRequestPacks.clear();
        pendingFetchPacks.clear();
        pendingConfirmationResult = null;
        mountingAssetPaths.clear();
        mountingCasketPaths.clear();
    }

    /**
     * Runs only when both started and resumed. A dialog result held back during pause is handled
     * instead of a plain refresh, and no refresh starts while the dialog is still showing.
     */
    private void activateForeground() {
        if (!started || !resumed || readyDelivered)
            return;
        registerListener();
        if (pendingConfirmationResult != null) {
            ConfirmationResult result = pendingConfirmationResult;
            pendingConfirmationResult = null;
            handleConfirmationResult(result);
            return;
        }
        if (!confirmationShowing)
            refreshAndFetchMissing();
    }

    /**
     * The flag keeps the state listener from being registered twice with the manager.
     */
    private void registerListener() {
        if (!listenerRegistered) {
            manager.registerListener(stateListener);
            listenerRegistered = true;
        }
    }

    private void unregisterListener() {
        if (listenerRegistered) {
            manager.unregisterListener(stateListener);
            listenerRegistered = false;
        }
    }

    private void refreshAndFetchMissing() {
        refreshPackStates(true);
    }

    /**
     * A fetching refresh never counts towards stall detection, while a plain polling refresh does.
     */
    private void refreshPackStates(boolean fetchMissing) {
        refreshPackStates(fetchMissing, !fetchMissing);
    }

    /**
     * Requests a getPackStates snapshot for all manifest packs. It returns early when inactive or
     * when mounting can already start. While a fetch runs, the request is queued in
     * deferredRefreshes. While a refresh runs, intents merge: fetching is ORed and stall counting
     * ANDed. For example, a polling refresh (false, true) joined by a fetching one (true, false)
     * yields one snapshot that fetches and does not count.
     */
    private void refreshPackStates(boolean fetchMissing, boolean refreshCountsForStall) {
        if (!started || !resumed || readyDelivered || mountingInProgress || startMountingIfReady())
            return;
        if (fetchTask.isInFlight()) {
            deferredRefreshes.add(fetchMissing, refreshCountsForStall);
            return;
        }
        refreshShouldFetch |= fetchMissing;
        if (refreshTask.isInFlight()) {
            this.refreshCountsForStall &= refreshCountsForStall;
            return;
        }
        this.refreshCountsForStall = refreshCountsForStall;
        int ticket = refreshTask.start();
        // The timeout carries the same ticket, so whichever of success, failure or timeout
        // finishes the ticket first wins and the others are ignored.
        handler.postDelayed(() -> onRefreshTimeout(ticket), PLAY_TASK_TIMEOUT_MS);
        try {
            manager.getPackStates(packNames)
                    .addOnSuccessListener(states -> onRefreshSuccess(ticket, states))
                    .addOnFailureListener(error -> onRefreshFailure(ticket, error));
        } catch (RuntimeException error) {
            // getPackStates throwing synchronously is handled like an asynchronous failure for the
            // same ticket.
            onRefreshFailure(ticket, error);
        }
    }

    private void onRefreshSuccess(int ticket, AssetPackStates payload) {
        if (!finishRefresh(ticket))
            return;
        // Consume the accumulated refresh intent before handling the snapshot.
        boolean shouldFetch = refreshShouldFetch;
        boolean countForStall = refreshCountsForStall;
        refreshShouldFetch = false;
        refreshCountsForStall = false;
        onPackStatesReceived(payload, shouldFetch, countForStall);
    }

    /**
     * A failed snapshot abandons refresh intent, any pending stall restart, a confirmation
     * reconciliation and queued fetches, then reports an error with the Play error code when one
     * is found.
     */
    private void onRefreshFailure(int ticket, Throwable error) {
        if (!finishRefresh(ticket))
            return;
        refreshShouldFetch = false;
        refreshCountsForStall = false;
        stalledRetryPending = false;
        confirmationRetryGuard.failReconciliation();
        pendingFetchPacks.clear();
        reportPlayError("getPackStates", error, R.string.pad_check_download_failed);
    }

    /**
     * Timeout path, with the same cleanup as onRefreshFailure but a fixed message because there is
     * no error to inspect.
     */
    private void onRefreshTimeout(int ticket) {
        if (!finishRefresh(ticket))
            return;
        refreshShouldFetch = false;
        refreshCountsForStall = false;
        stalledRetryPending = false;
        confirmationRetryGuard.failReconciliation();
        pendingFetchPacks.clear();
        Log.e(TAG, "PAD getPackStates timed out after " + PLAY_TASK_TIMEOUT_MS + " ms.");
        reportError(activity.getString(R.string.pad_check_download_timed_out));
    }

    /**
     * Accepts a completed refresh only if its ticket is current and the client is still active.
     * When inactive, the consumed intent is dropped as well.
     */
    private boolean finishRefresh(int ticket) {
        if (!refreshTask.finish(ticket))
            return false;
        if (!started || !resumed || readyDelivered || mountingInProgress) {
            refreshShouldFetch = false;
            refreshCountsForStall = false;
            return false;
        }
        return true;
    }

    /**
     * Applies a full snapshot. It drops packs missing from the payload, records the states it has,
     * resolves confirmation reconciliation, restarts stalled packs, publishes progress, and then
     * mounts, polls, reports a stall or fetches the missing packs.
     */
    private void onPackStatesReceived(AssetPackStates payload, boolean shouldFetch,
                                      boolean countForStall) {
        if (!started || !resumed || readyDelivered || mountingInProgress)
            return;
        Map<String, AssetPackState> payloadStates = payload.packStates();
        // Packs absent from the snapshot lose their recorded state, watchdog history and stall
        // mark, and any pending progress restart is closed.
        for (String packName : packNames) {
            if (payloadStates.containsKey(packName))
                continue;
            states.remove(packName);
            downloadWatchdog.clear(packName);
            stalledPacksForRetry.remove(packName);
            completeProgressRestart(packName);
        }
        for (AssetPackState state : payloadStates.values()) {
            if (!packNames.contains(state.name()))
                continue;
            completeProgressRestart(state.name());
            recordState(state);
            observeDeliveryState(state, countForStall);
        }
        // Only manifest packs are reconciled here, because the snapshot covered all of them.
        reconcileRequestedPacks(payloadStates, packNames);
        if (confirmationRetryGuard.completeReconciliation()
                && hasPackRequiringConfirmation()) {
            // Reconciliation still shows a confirmation state; require an explicit retry.
            Log.e(TAG, "PAD confirmation state remained stale after reconciliation.");
            cancelStalledDownloadRefresh();
            pendingFetchPacks.clear();
            confirmationRetryGuard.requireRetry();
            reportError(activity.getString(R.string.pad_confirmation_failed));
            return;
        }
        // A synchronous fetch failure has already reported an error, so the rest of the snapshot
        // handling is skipped.
        if (restartStalledPacksAfterRefresh()
                == FetchStartResult.FAILED_SYNCHRONOUSLY)
            return;
        publishProgressUnlessRecoveryBlocked();
        // Queued fetches start only when no pack is FAILED or CANCELED.
        if (!hasFailedPack()
                && startPendingFetchIfPossible() == FetchStartResult.FAILED_SYNCHRONOUSLY)
            return;
        // Missing means having no pack location, whatever the recorded status says.
        List<String> missing = missingPacks();
        if (missing.isEmpty()) {
            cancelStalledDownloadRefresh();
            clearStallRecoveryState();
            startMountingIfReady();
            return;
        }
        // Stalled packs await retry(), so neither polling nor new fetches start.
        if (!stalledPacksForRetry.isEmpty())
            return;
        // Keep polling while packs are missing; only a fetching refresh requests new packs,
        // otherwise packs that need a fetch or stopped progressing are reported as stalled.
        scheduleStalledDownloadRefresh();
        if (!shouldFetch) {
            // Packs in the running fetch are excluded by stalledOrNeedingFetchPacks, so only idle
            // packs that need a fetch or were flagged by the watchdog are reported.
            if (!hasFailedPack() && !stalledOrNeedingFetchPacks(missing).isEmpty())
                reportStalledDownload(stalledOrNeedingFetchPacks(missing));
            return;
        }
        List<String> request = new ArrayList<>(missing);
        // Packs with an outstanding fetch are dropped from the request.
        request.removeAll(requestedPacks);
        if (!request.isEmpty())
            requestPacks(request);
    }

    /**
     * Queues the packs and tries to start a fetch; the result lets callers stop when the fetch
     * threw synchronously.
     */
    private FetchStartResult requestPacks(List<String> packs) {
        if (!started || !resumed || readyDelivered || mountingInProgress || packs.isEmpty())
            return FetchStartResult.NOT_STARTED;
        pendingFetchPacks.addAll(packs);
        return startPendingFetchIfPossible();
    }

    /**
     * Drains the queue into one fetch. Packs outside the manifest, already installed packs and
     * already requested packs are left out, and a pack that is left out still closes its progress
     * restart.
     */
    private FetchStartResult startPendingFetchIfPossible() {
        if (!started || !resumed || readyDelivered || mountingInProgress
                || fetchTask.isInFlight() || pendingFetchPacks.isEmpty())
            return FetchStartResult.NOT_STARTED;
        List<String> request = new ArrayList<>();
        for (String pack : pendingFetchPacks.takeAll()) {
            if (!packNames.contains(pack)) {
                completeProgressRestart(pack);
                continue;
            }
            if (manager.getPackLocation(pack) != null) {
                // Already installed; nothing to fetch.
                completeProgressRestart(pack);
                continue;
            }
            if (!requestedPacks.contains(pack))
                request.add(pack);
        }
        if (request.isEmpty())
            return FetchStartResult.NOT_STARTED;
        // Marked as requested before the call, so overlapping snapshots do not request the same
        // packs again.
        requestedPacks.addAll(request);
        int ticket = fetchTask.start();
        fetchRequestPacks.clear();
        fetchRequestPacks.addAll(request);
        // The timeout lambda captures this request list, so its cleanup targets exactly these
        // packs.
        handler.postDelayed(() -> onFetchTimeout(ticket, request), PLAY_TASK_TIMEOUT_MS);
        try {
            manager.fetch(request)
                    .addOnSuccessListener(payload -> onFetchSuccess(ticket, request, payload))
                    .addOnFailureListener(error -> onFetchFailure(ticket, request, error));
        } catch (RuntimeException error) {
            // A synchronous failure is reported like an asynchronous one.
            onFetchFailure(ticket, request, error);
            return FetchStartResult.FAILED_SYNCHRONOUSLY;
        }
        return FetchStartResult.STARTED;
    }

    /**
     * Applies the fetch's returned states, then decides the next step: mount if ready, refresh for
     * a pending restart cancellation, keep polling after a failure, report stalled packs, or run a
     * deferred refresh or queued fetch.
     */
    private void onFetchSuccess(int ticket, List<String> request, AssetPackStates payload) {
        if (!finishFetch(ticket))
            return;
        // Clears this fetch's packs from the set and remembers whether any of them had a
        // cancellation update deferred during the fetch.
        boolean cancellationRefreshRequested = cancellationRefreshAfterFetch.removeAll(request);
        // When paused or done, deferred refreshes are dropped because the next activation
        // refreshes anyway.
        if (!canApplyPlayTaskResult()) {
            deferredRefreshes.clear();
            return;
        }
        Map<String, AssetPackState> payloadStates = payload.packStates();
        for (AssetPackState state : payloadStates.values()) {
            if (!packNames.contains(state.name()))
                continue;
            completeProgressRestart(state.name());
            recordState(state);
            observeDeliveryState(state, false);
        }
        boolean expectedCancellationPending = false;
        // completeProgressRestart above has removed every pack the payload returned a state for,
        // so a requested pack still restarting got no state and its cancellation update may still
        // come.
        for (String requested : request) {
            if (restartingPacks.contains(requested)) {
                expectedCancellationPending = true;
                break;
            }
        }
        reconcileRequestedPacks(payloadStates, request);
        publishProgressUnlessRecoveryBlocked();
        if (startMountingIfReady()) {
            deferredRefreshes.clear();
            return;
        }
        // A non-fetching, non-counting refresh picks up the state after the cancellation.
        if (cancellationRefreshRequested || expectedCancellationPending) {
            deferredRefreshes.add(false, false);
            startDeferredRefreshIfNeeded();
            return;
        }
        if (hasFailedPack()) {
            // A failed pack is already reported; only keep polling.
            deferredRefreshes.clear();
            scheduleStalledDownloadRefresh();
            return;
        }
        List<String> stalledRequest = stalledOrNeedingFetchPacks(request);
        if (!stalledRequest.isEmpty()) {
            deferredRefreshes.clear();
            reportStalledDownload(stalledRequest);
            return;
        }
        // If neither a deferred refresh nor another fetch starts, polling keeps the download
        // observed.
        if (!startDeferredRefreshIfNeeded()
                && startPendingFetchIfPossible() == FetchStartResult.NOT_STARTED)
            scheduleStalledDownloadRefresh();
    }

    /**
     * Restart bookkeeping is abandoned even when paused. Releasing requested packs lets a later
     * fetch ask for them again, and the error text includes the Play error code when one is found.
     */
    private void onFetchFailure(int ticket, List<String> request, Throwable error) {
        if (!finishFetch(ticket))
            return;
        cancellationRefreshAfterFetch.removeAll(request);
        deferredRefreshes.clear();
        abandonProgressRestarts(request);
        if (!canApplyPlayTaskResult())
            return;
        pendingFetchPacks.clear();
        releaseRequestedPacksForRetry(request);
        reportPlayError("fetch", error, R.string.pad_request_download_failed);
    }

    /**
     * Same cleanup as onFetchFailure, with a fixed timeout message.
     */
    private void onFetchTimeout(int ticket, List<String> request) {
        if (!finishFetch(ticket))
            return;
        cancellationRefreshAfterFetch.removeAll(request);
        deferredRefreshes.clear();
        abandonProgressRestarts(request);
        if (!canApplyPlayTaskResult())
            return;
        pendingFetchPacks.clear();
        releaseRequestedPacksForRetry(request);
        Log.e(TAG, "PAD fetch timed out after " + PLAY_TASK_TIMEOUT_MS + " ms for " + request + ".");
        reportError(activity.getString(R.string.pad_request_download_timed_out));
    }

    /**
     * On an accepted ticket the in-flight pack list is cleared before the result is applied.
     */
    private boolean finishFetch(int ticket) {
        if (!fetchTask.finish(ticket))
            return false;
        fetchRequestPacks.clear();
        return true;
    }

    private boolean canApplyPlayTaskResult() {
        return started && resumed && !readyDelivered && !mountingInProgress;
    }

    /**
     * Replays one deferred refresh with its stored flags; returns whether one existed.
     */
    private boolean startDeferredRefreshIfNeeded() {
        PadDeferredRefreshQueue.Request refresh = deferredRefreshes.take();
        if (refresh == null)
            return false;
        refreshPackStates(refresh.fetchMissing, refresh.countForStall);
        return true;
    }

    /**
     * Only the refresh task is invalidated, so a refresh finishing during pause is ignored. The
     * fetch task keeps its ticket, and its handlers check canApplyPlayTaskResult.
     */
    private void preparePlayTasksForPause() {
        refreshTask.invalidate();
        refreshShouldFetch = false;
        refreshCountsForStall = false;
        deferredRefreshes.clear();
        pendingFetchPacks.clear();
    }

    /**
     * Intent is cleared only when invalidate() reports that it dropped a task.
     */
    private void supersedeRefreshTask() {
        if (!refreshTask.invalidate())
            return;
        refreshShouldFetch = false;
        refreshCountsForStall = false;
    }

    /**
     * A pack with no recorded state is released too.
     */
    private void releaseRequestedPacksForRetry(List<String> request) {
        for (String pack : request) {
            AssetPackState state = states.get(pack);
            // Keep the request while the recorded state no longer needs a fetch.
            if (state == null || PadAssetPackPolicy.needsFetch(state.status()))
                requestedPacks.remove(pack);
        }
    }

    /**
     * Runs once per retry. It cancels stalled packs whose status the policy allows to cancel and
     * re-requests packs the policy allows to refetch directly. Packs already installed, without a
     * state or no longer flagged by the watchdog are skipped and stay marked until later snapshots
     * clear them.
     */
    private FetchStartResult restartStalledPacksAfterRefresh() {
        if (!stalledRetryPending)
            return FetchStartResult.NOT_STARTED;
        stalledRetryPending = false;
        List<String> needsCancel = new ArrayList<>();
        List<String> restart = new ArrayList<>();
        for (String pack : stalledPacksForRetry) {
            if (manager.getPackLocation(pack) != null)
                continue;
            AssetPackState state = states.get(pack);
            if (state == null || !downloadWatchdog.isStalled(pack))
                continue;
            if (PadAssetPackPolicy.canCancelForStallRetry(state.status()))
                needsCancel.add(pack);
            else if (PadAssetPackPolicy.canRefetchForStallRetry(state.status()))
                restart.add(pack);
        }
        List<String> restartRequest = new ArrayList<>();
        for (String pack : restart) {
            states.remove(pack);
            preparePackForRestart(pack, restartRequest);
        }
        if (!needsCancel.isEmpty()) {
            AssetPackStates payload;
            try {
                // cancel returns pack states synchronously, so the outcome is known without
                // waiting for updates.
                payload = manager.cancel(needsCancel);
            } catch (RuntimeException error) {
                Log.e(TAG, "Unable to cancel stalled PAD packs " + needsCancel
                                + " with errorCode=" + PadAssetPackPolicy.findErrorCode(error) + ".",
                        error);
                payload = null;
            }
            if (payload != null) {
                Map<String, AssetPackState> payloadStates = payload.packStates();
                for (String pack : needsCancel) {
                    AssetPackState state = payloadStates.get(pack);
                    if (state == null) {
                        // Leave the pack stalled.
                        Log.e(TAG, "PAD cancel returned no state for stalled pack " + pack + ".");
                        continue;
                    }
                    // After a cancel that leaves the pack needing a fetch, it is restarted. If its
                    // status is CANCELED, a matching update is expected so onStateUpdate does not
                    // treat it as a failure.
                    if (PadAssetPackPolicy.needsFetch(state.status())) {
                        if (state.status() == AssetPackStatus.CANCELED)
                            expectRestartCancellationUpdate(pack);
                        preparePackForRestart(pack, restartRequest);
                    } else {
                        // A pack the cancel did not reset keeps its stall mark, and its new state
                        // is recorded and observed.
                        recordState(state);
                        observeDeliveryState(state, false);
                    }
                }
            }
        }
        FetchStartResult restartResult = FetchStartResult.NOT_STARTED;
        if (!restartRequest.isEmpty()) {
            Log.i(TAG, "Restarting PAD packs: " + restartRequest + ".");
            restartResult = requestPacks(restartRequest);
        }
        // Anything still marked here was not restarted and still waits for another retry.
        if (!stalledPacksForRetry.isEmpty()) {
            Log.e(TAG, "PAD cancellation did not restart stalled packs " + stalledPacksForRetry
                    + ".");
        }
        return restartResult;
    }

    /**
     * Moves a pack from stalled to restarting, forgets its watchdog history and request mark, and
     * adds it to the fetch list.
     */
    private void preparePackForRestart(String pack, List<String> fetchRequest) {
        stalledPacksForRetry.remove(pack);
        restartingPacks.add(pack);
        downloadWatchdog.clear(pack);
        requestedPacks.remove(pack);
        // Progress starts over for the new download attempt.
        deliveryProgress.reset();
        fetchRequest.add(pack);
    }

    /**
     * Closes a restart when a state for the pack arrives or it no longer needs fetching; progress
     * starts over once more.
     */
    private void completeProgressRestart(String pack) {
        if (restartingPacks.remove(pack))
            deliveryProgress.reset();
    }

    private void abandonProgressRestarts(List<String> packs) {
        if (restartingPacks.removeAll(packs))
            deliveryProgress.reset();
    }

    /**
     * Registers an expected cancellation under a fresh token. A false postDelayed means the expiry
     * was not queued, so it expires at once instead of lingering.
     */
    private void expectRestartCancellationUpdate(String pack) {
        int token = restartCancellationGuard.expect(pack);
        // Expire the expectation if no cancellation update arrives in time.
        if (!handler.postDelayed(
                () -> restartCancellationGuard.expire(pack, token), PLAY_TASK_TIMEOUT_MS))
            restartCancellationGuard.expire(pack, token);
    }

    /**
     * Swallows the cancellation update a restart caused. If the restart fetch is still running,
     * the refresh is deferred to onFetchSuccess.
     */
    private boolean suppressExpectedRestartCancellation(AssetPackState state) {
        if (!restartCancellationGuard.suppressIfExpected(state.name(), state.status()))
            return false;
        Log.i(TAG, "Ignoring the expected cancellation update for restarted PAD pack "
                + state.name() + ".");
        if (fetchTask.isInFlight() && fetchRequestPacks.contains(state.name()))
            cancellationRefreshAfterFetch.add(state.name());
        else
            // The restart fetch is no longer running; refresh to pick up the current state.
            refreshPackStates(false, false);
        return true;
    }

    /**
     * A failed pack is always published and ends stall recovery. Otherwise progress stays hidden
     * while the confirmation guard suppresses it, stalled packs await retry, or restarts are
     * pending.
     */
    private void publishProgressUnlessRecoveryBlocked() {
        boolean suppressForConfirmation = confirmationRetryGuard.shouldSuppress(
                hasRecordedConfirmationState());
        if (hasFailedPack()) {
            clearStallRecoveryState();
            publishProgress();
            return;
        }
        if (suppressForConfirmation || !stalledPacksForRetry.isEmpty()
                || !restartingPacks.isEmpty())
            return;
        publishProgress();
    }

    /**
     * Marks only manifest packs that lack a location. With none to mark nothing is reported;
     * otherwise polling and queued fetches stop and recovery waits for retry().
     */
    private void reportStalledDownload(List<String> packs) {
        if (hasFailedPack()) {
            clearStallRecoveryState();
            publishProgress();
            return;
        }
        for (String pack : packs) {
            if (packNames.contains(pack) && manager.getPackLocation(pack) == null)
                stalledPacksForRetry.add(pack);
        }
        if (stalledPacksForRetry.isEmpty())
            return;
        stalledRetryPending = false;
        cancelStalledDownloadRefresh();
        pendingFetchPacks.clear();
        Log.e(TAG, "PAD download stalled for packs " + stalledPacksForRetry + ".");
        reportError(activity.getString(R.string.pad_download_stalled));
    }

    /**
     * Forgets all stall state, including watchdog history for every pack.
     */
    private void clearStallRecoveryState() {
        stalledRetryPending = false;
        stalledPacksForRetry.clear();
        downloadWatchdog.clear();
    }

    /**
     * Handles a live update from the state listener for a manifest pack while active.
     */
    private void onStateUpdate(AssetPackState state) {
        if (!started || !resumed || !packNames.contains(state.name()) || readyDelivered
                || mountingInProgress || suppressExpectedRestartCancellation(state))
            return;
        // Read before recordState, which may drop the pack from requestedPacks.
        boolean wasRequested = requestedPacks.contains(state.name());
        recordState(state);
        observeDeliveryState(state, false);
        publishProgressUnlessRecoveryBlocked();
        // A completed pack mounts everything when all packs are installed; otherwise polling
        // continues for the rest.
        if (state.status() == AssetPackStatus.COMPLETED) {
            if (!startMountingIfReady())
                scheduleStalledDownloadRefresh();
        } else if (wasRequested
                && PadAssetPackPolicy.needsFetch(state.status())
                && state.status() != AssetPackStatus.FAILED
                && state.status() != AssetPackStatus.CANCELED) {
            // A requested pack that fell back to a status needing a fetch, but not FAILED or
            // CANCELED, is treated as stalled. FAILED and CANCELED were already published above
            // and do not schedule polling.
            reportStalledDownload(Collections.singletonList(state.name()));
        } else if (state.status() != AssetPackStatus.FAILED
                && state.status() != AssetPackStatus.CANCELED) {
            scheduleStalledDownloadRefresh();
        }
    }

    /**
     * The scheduled poll is marked consumed first, so scheduleStalledDownloadRefresh can post
     * again; it then runs a counted, non-fetching refresh.
     */
    private void onStalledDownloadRefresh() {
        stalledDownloadRefreshSchedule.consume();
        if (!started || !resumed || readyDelivered || mountingInProgress || !listenerRegistered)
            return;
        refreshPackStates(false);
    }

    /**
     * Any blocking condition cancels a scheduled poll instead of adding one, including when no
     * missing pack's status warrants polling.
     */
    private void scheduleStalledDownloadRefresh() {
        if (!started || !resumed || readyDelivered || mountingInProgress || !listenerRegistered
                || stalledRetryPending || !stalledPacksForRetry.isEmpty() || !hasPackToRefresh()) {
            cancelStalledDownloadRefresh();
            return;
        }
        // The runnable is posted only when schedule() returns true. A failed post is consumed at
        // once.
        if (stalledDownloadRefreshSchedule.schedule()
                && !handler.postDelayed(stalledDownloadRefresh, STALLED_DOWNLOAD_REFRESH_MS))
            stalledDownloadRefreshSchedule.consume();
    }

    private void cancelStalledDownloadRefresh() {
        handler.removeCallbacks(stalledDownloadRefresh);
        stalledDownloadRefreshSchedule.cancel();
    }

    /**
     * Aggregates recorded pack states into one Progress. Packs without a state or with a total of
     * zero mark totals as incomplete.
     */
    private void publishProgress() {
        long downloaded = 0L;
        long total = 0L;
        long knownTotal = 0L;
        long weightedPercent = 0L;
        int simpleRawPercent = 0;
        int readyPacks = 0;
        boolean hasAllTotals = true;
        boolean needsConfirmation = false;
        boolean failed = false;
        boolean waitingForWifi = false;
        long waitingForWifiBytes = 0L;
        int failedErrorCode = 0;
        int failedStatus = 0;
        int failurePriority = -1;
        for (String pack : packNames) {
            AssetPackState state = states.get(pack);
            if (state == null) {
                hasAllTotals = false;
                continue;
            }
            // Negative byte counts are clamped to zero.
            long packDownloaded = Math.max(0L, state.bytesDownloaded());
            long packTotal = packTotalBytes.containsKey(pack)
                    ? packTotalBytes.get(pack)
                    : 0L;
            downloaded += packDownloaded;
            total += packTotal;
            if (packTotal > 0L)
                knownTotal += packTotal;
            else
                hasAllTotals = false;
            // TRANSFERRING and COMPLETED packs count as ready. Among FAILED or CANCELED packs, the
            // highest policy priority is reported, and the first pack wins a tie.
            switch (state.status()) {
                case AssetPackStatus.TRANSFERRING:
                    readyPacks++;
                    int rawPercent = Math.max(0, Math.min(100, state.transferProgressPercentage()));
                    simpleRawPercent += rawPercent;
                    // Each pack's transfer percentage is weighted by its total bytes for the
                    // byte-weighted average.
                    weightedPercent += packTotal * rawPercent;
                    break;
                case AssetPackStatus.COMPLETED:
                    readyPacks++;
                    simpleRawPercent += 100;
                    weightedPercent += packTotal * 100L;
                    break;
                case AssetPackStatus.FAILED:
                case AssetPackStatus.CANCELED: {
                    int priority = PadAssetPackPolicy.failurePriority(
                            state.status(), state.errorCode());
                    if (priority > failurePriority) {
                        failurePriority = priority;
                        failed = true;
                        failedStatus = state.status();
                        failedErrorCode = state.errorCode();
                    }
                    break;
                }
                case AssetPackStatus.WAITING_FOR_WIFI:
                    waitingForWifi = true;
                    // Bytes still to download; for example, a total of 500 with 200 downloaded
                    // gives 300, and a download count above the total gives 0.
                    waitingForWifiBytes += Math.max(0L, packTotal
                            - Math.min(packDownloaded, packTotal));
                    break;
                case AssetPackStatus.REQUIRES_USER_CONFIRMATION:
                    needsConfirmation = true;
                    break;
                default:
                    break;
            }
        }
        boolean allReady = !packNames.isEmpty() && readyPacks == packNames.size();
        // For example, totals of 300 and 100 with the first at 50% transfer and the second
        // COMPLETED give (15000+10000)/400 = 62. Without all totals, the simple average (50+100)/2
        // = 75 is used, and an empty manifest gives 100.
        int rawPercent = hasAllTotals && knownTotal > 0L
                ? (int) Math.min(100L, weightedPercent / knownTotal)
                : packNames.isEmpty() ? 100 : simpleRawPercent / packNames.size();
        // For example, 150 of 400 bytes downloaded gives 37.
        int downloadPercent = total > 0L
                ? (int) Math.min(100L, downloaded * 100L / total)
                : 0;
        // The tracker receives the raw download and transfer percentages and supplies the
        // percentages actually shown.
        deliveryProgress.observe(downloadPercent, rawPercent, allReady);
        latestDownloadedBytes = downloaded;
        latestTotalBytes = total;
        int percentage = deliveryProgress.downloadPercentage();
        Phase phase = Phase.DOWNLOADING;
        // Failure outranks confirmation, which outranks waiting for Wi-Fi and transferring.
        if (failed)
            phase = Phase.FAILED;
        else if (needsConfirmation)
            phase = Phase.REQUIRES_CONFIRMATION;
        else if (waitingForWifi)
            phase = Phase.WAITING_FOR_WIFI;
        else if (deliveryProgress.transferPhaseStarted()) {
            phase = Phase.TRANSFERRING;
            percentage = deliveryProgress.transferPercentage();
        }
        deliveryUiReported = true;
        listener.onProgress(new Progress(phase, downloaded, total, waitingForWifiBytes, percentage,
                failedErrorCode, failedStatus));
        // The confirmation dialog is requested only when no pack failed.
        if (!failed && needsConfirmation)
            showConfirmationDialog();
    }

    /**
     * Opens the Play dialog unless it is already open, a reconciliation is running, a retry is
     * required, or an earlier result is still pending.
     */
    private void showConfirmationDialog() {
        if (!started || !resumed || readyDelivered || confirmationShowing
                || confirmationRetryGuard.isReconciliationPending()
                || confirmationRetryGuard.isRetryRequired()
                || pendingConfirmationResult != null)
            return;
        confirmationShowing = true;
        try {
            manager.showConfirmationDialog(activity)
                    .addOnCompleteListener(task -> {
                        // Cleared before the checks so a later dialog can open. After destroy or
                        // readiness the result is dropped.
                        confirmationShowing = false;
                        if (!started || readyDelivered)
                            return;
                        // While paused, keep the result until the next resume.
                        ConfirmationResult result = new ConfirmationResult(task.isSuccessful(),
                                task.isSuccessful() ? task.getResult() : null,
                                task.getException());
                        if (!resumed) {
                            pendingConfirmationResult = result;
                            return;
                        }
                        handleConfirmationResult(result);
                    });
        } catch (RuntimeException error) {
            confirmationShowing = false;
            handleConfirmationFailure(error);
        }
    }

    /**
     * RESULT_OK refreshes and fetches. Any other code, including null, is treated as the user
     * canceling and requires retry().
     */
    private void handleConfirmationResult(ConfirmationResult result) {
        if (!result.successful) {
            handleConfirmationFailure(result.error);
            return;
        }
        if (result.resultCode != null && result.resultCode == Activity.RESULT_OK)
            refreshAndFetchMissing();
        else {
            Log.i(TAG, "PAD confirmation was canceled by the user.");
            confirmationRetryGuard.requireRetry();
            reportError(activity.getString(R.string.pad_confirmation_canceled));
        }
    }

    /**
     * The policy decides from the error code whether the failure means the confirmation is no
     * longer needed. If so, an in-flight refresh is superseded so that a fresh snapshot decides
     * the reconciliation.
     */
    private void handleConfirmationFailure(Throwable error) {
        if (PadAssetPackPolicy.shouldReconcileConfirmationFailure(
                PadAssetPackPolicy.findErrorCode(error))) {
            Log.i(TAG, "PAD confirmation is no longer required; refreshing pack states.");
            confirmationRetryGuard.beginReconciliation();
            supersedeRefreshTask();
            refreshAndFetchMissing();
        } else {
            confirmationRetryGuard.requireRetry();
            reportPlayError("showConfirmationDialog", error, R.string.pad_confirmation_failed);
        }
    }

    /**
     * Installed status comes from getPackLocation, not from the recorded states.
     */
    private List<String> missingPacks() {
        List<String> missing = new ArrayList<>();
        for (String pack : packNames) {
            if (manager.getPackLocation(pack) == null)
                missing.add(pack);
        }
        return missing;
    }

    /**
     * Clears request marks for packs of this attempt that are installed, absent from the payload
     * while not being fetched, or whose status the policy no longer keeps pending.
     */
    private void reconcileRequestedPacks(Map<String, AssetPackState> payloadStates,
                                         List<String> currentAttempt) {
        for (String pack : currentAttempt) {
            if (!requestedPacks.contains(pack))
                continue;
            AssetPackState state = payloadStates.get(pack);
            boolean fetchInProgress = isCurrentFetchPack(pack);
            if (manager.getPackLocation(pack) != null || (state == null && !fetchInProgress)
                    || (state != null
                            && !PadAssetPackPolicy.keepsRequestPending(
                                    state.status(), fetchInProgress)))
                requestedPacks.remove(pack);
        }
    }

    private boolean isCurrentFetchPack(String pack) {
        return fetchTask.isInFlight() && fetchRequestPacks.contains(pack);
    }

    /**
     * Packs of the running fetch are excluded; the rest qualify when they have no state, need a
     * fetch, or are flagged by the watchdog.
     */
    private List<String> stalledOrNeedingFetchPacks(List<String> packs) {
        List<String> result = new ArrayList<>();
        for (String pack : packs) {
            if (isCurrentFetchPack(pack))
                continue;
            AssetPackState state = states.get(pack);
            if (state == null || PadAssetPackPolicy.needsFetch(state.status())
                    || downloadWatchdog.isStalled(pack))
                result.add(pack);
        }
        return result;
    }

    /**
     * Checks every recorded state, so a single FAILED or CANCELED pack counts.
     */
    private boolean hasFailedPack() {
        for (AssetPackState state : states.values()) {
            if (state.status() == AssetPackStatus.FAILED
                    || state.status() == AssetPackStatus.CANCELED)
                return true;
        }
        return false;
    }

    /**
     * Skips installed packs; hasRecordedConfirmationState below does not.
     */
    private boolean hasPackRequiringConfirmation() {
        for (String pack : packNames) {
            if (manager.getPackLocation(pack) != null)
                continue;
            AssetPackState state = states.get(pack);
            if (state != null && (state.status() == AssetPackStatus.WAITING_FOR_WIFI
                    || state.status() == AssetPackStatus.REQUIRES_USER_CONFIRMATION))
                return true;
        }
        return false;
    }

    private boolean hasRecordedConfirmationState() {
        for (String pack : packNames) {
            AssetPackState state = states.get(pack);
            if (state != null && (state.status() == AssetPackStatus.WAITING_FOR_WIFI
                    || state.status() == AssetPackStatus.REQUIRES_USER_CONFIRMATION))
                return true;
        }
        return false;
    }

    /**
     * True when a missing pack has a state the policy says to keep polling.
     */
    private boolean hasPackToRefresh() {
        for (String pack : packNames) {
            if (manager.getPackLocation(pack) != null)
                continue;
            AssetPackState state = states.get(pack);
            if (state != null && PadAssetPackPolicy.shouldRefreshWhileMissing(state.status()))
                return true;
        }
        return false;
    }

    /**
     * Stores the state, keeps only positive totals, and drops the request mark unless the policy
     * keeps it pending for this status and fetch.
     */
    private void recordState(AssetPackState state) {
        states.put(state.name(), state);
        long total = Math.max(0L, state.totalBytesToDownload());
        if (total > 0L)
            packTotalBytes.put(state.name(), total);
        if (!PadAssetPackPolicy.keepsRequestPending(
                state.status(), isCurrentFetchPack(state.name())))
            requestedPacks.remove(state.name());
        if (state.status() == AssetPackStatus.FAILED
                || state.status() == AssetPackStatus.CANCELED) {
            Log.e(TAG, "PAD pack " + state.name() + " failed with status=" + state.status()
                    + ", errorCode=" + state.errorCode()
                    + ", downloaded=" + state.bytesDownloaded()
                    + ", total=" + state.totalBytesToDownload() + ".");
        }
    }

    /**
     * Feeds one pack state into the download watchdog.
     *
     * @param countForStall whether this sample comes from a polling refresh that counts towards
     *                      stall detection.
     */
    private void observeDeliveryState(AssetPackState state, boolean countForStall) {
        // An installed pack needs no stall tracking.
        if (manager.getPackLocation(state.name()) != null) {
            downloadWatchdog.clear(state.name());
            stalledPacksForRetry.remove(state.name());
            return;
        }
        downloadWatchdog.observe(state.name(), state.status(), state.bytesDownloaded(),
                state.totalBytesToDownload(), state.transferProgressPercentage(), countForStall);
        if (!downloadWatchdog.isStalled(state.name()))
            stalledPacksForRetry.remove(state.name());
    }

    /**
     * True means callers should stop: mounting or readiness was already reached, mounting has just
     * been started, or an unsupported pack location was reported. False means not active or some
     * pack is still missing.
     */
    private boolean startMountingIfReady() {
        if (!started || !resumed)
            return false;
        if (readyDelivered || mountingInProgress)
            return true;
        List<String> assetPaths = new ArrayList<>();
        for (String pack : packNames) {
            AssetPackLocation location = manager.getPackLocation(pack);
            if (location == null)
                return false;
            String assetPath = location.assetsPath();
            // A pack whose location has no assets path cannot be scanned, so an error is reported.
            if (assetPath == null) {
                cancelStalledDownloadRefresh();
                reportError(activity.getString(R.string.pad_unsupported_pack_location));
                return true;
            }
            assetPaths.add(assetPath);
        }
        cancelStalledDownloadRefresh();
        pendingFetchPacks.clear();
        mountingInProgress = true;
        // Mounting progress is only shown if delivery UI has already been reported.
        mountingProgressEnabled = deliveryUiReported;
        mountingAssetPaths.clear();
        mountingAssetPaths.addAll(assetPaths);
        mountingCasketPaths.clear();
        nextMountingPackIndex = 0;
        mountedCasketCount = 0;
        // The first message publishes initial mounting progress, and the scan runs in a later
        // message. Each step checks the flags again, because destroy or a finish may come between
        // messages.
        handler.post(() -> {
            if (!started || readyDelivered || !mountingInProgress)
                return;
            if (mountingProgressEnabled)
                publishMountingProgress();
            handler.post(this::mountNextPack);
        });
        return true;
    }

    /**
     * Scans one pack per message. When the index passes the last pack, finishMounting is posted.
     */
    private void mountNextPack() {
        if (!started || readyDelivered || !mountingInProgress)
            return;
        if (nextMountingPackIndex >= packNames.size()) {
            handler.post(this::finishMounting);
            return;
        }
        String packName = packNames.get(nextMountingPackIndex);
        List<String> packCaskets = new ArrayList<>();
        // The scan covers every .casket file below the pack's assets directory.
        collectCaskets(new File(mountingAssetPaths.get(nextMountingPackIndex)), packCaskets);
        Set<String> actualFiles = new HashSet<>();
        for (String path : packCaskets)
            actualFiles.add(new File(path).getName());
        // Names are compared as a set, so caskets with the same name in different subdirectories
        // count once. On mismatch mounting stops with an error, and retry() becomes possible
        // again.
        if (!actualFiles.equals(manifest.casketsForPack(packName))) {
            mountingInProgress = false;
            reportError(activity.getString(R.string.pad_unexpected_pack_files, packName));
            return;
        }
        // One pack per main-thread step, collected in sorted order.
        Collections.sort(packCaskets);
        mountingCasketPaths.addAll(packCaskets);
        mountedCasketCount += packCaskets.size();
        nextMountingPackIndex++;
        if (mountingProgressEnabled)
            publishMountingProgress();
        handler.post(this::mountNextPack);
    }

    /**
     * Percentage of expected caskets mounted; for example, 3 of 5 gives 60, and a manifest with no
     * caskets shows 100.
     */
    private void publishMountingProgress() {
        int percentage = expectedCasketCount > 0
                ? Math.min(100, mountedCasketCount * 100 / expectedCasketCount)
                : 100;
        listener.onProgress(new Progress(Phase.MOUNTING, latestDownloadedBytes, latestTotalBytes,
                0L, percentage, 0, 0));
    }

    /**
     * Marks the client ready before calling the listener and hands over an unmodifiable copy of
     * the collected paths.
     */
    private void finishMounting() {
        if (!started || readyDelivered || !mountingInProgress)
            return;
        mountingInProgress = false;
        readyDelivered = true;
        cancelStalledDownloadRefresh();
        List<String> result = Collections.unmodifiableList(new ArrayList<>(mountingCasketPaths));
        Log.i(TAG, "All PAD packs are ready; mounted " + result.size() + " caskets.");
        listener.onReady(result);
    }

    /**
     * A zero error code means none was found, so the fallback message is used; otherwise the
     * message includes the code and the policy's reason text.
     */
    private void reportPlayError(String operation, Throwable error, int fallbackResource) {
        int errorCode = PadAssetPackPolicy.findErrorCode(error);
        Log.e(TAG, "PAD " + operation + " failed with errorCode=" + errorCode + ".", error);
        if (errorCode == 0) {
            reportError(activity.getString(fallbackResource));
            return;
        }
        reportError(formatPlayError(errorCode));
    }

    private String formatPlayError(int errorCode) {
        String reason = activity.getString(PadAssetPackPolicy.errorReasonResource(errorCode));
        return activity.getString(R.string.pad_download_failed_with_reason, errorCode, reason);
    }

    /**
     * Errors are dropped after destroy or readiness. Otherwise delivery UI is marked reported, so
     * a later mounting phase shows progress.
     */
    private void reportError(String message) {
        if (!started || readyDelivered)
            return;
        deliveryUiReported = true;
        listener.onError(message);
    }

    /**
     * Depth-first walk. Children are visited in name order, so casket order is the same on every
     * run. A null listFiles result adds nothing, and files without the .casket suffix are ignored.
     */
    private static void collectCaskets(File path, List<String> casketPaths) {
        if (path.isFile()) {
            if (path.getName().endsWith(".casket"))
                casketPaths.add(path.getAbsolutePath());
            return;
        }
        File[] children = path.listFiles();
        if (children == null)
            return;
        Arrays.sort(children, (left, right) -> left.getName().compareTo(right.getName()));
        for (File child : children)
            collectCaskets(child, casketPaths);
    }

    /**
     * Dialog outcome held until it can be applied. resultCode is null when the task did not
     * succeed.
     */
    private static final class ConfirmationResult {
        final boolean successful;
        final Integer resultCode;
        final Throwable error;

        ConfirmationResult(boolean successful, Integer resultCode, Throwable error) {
            this.successful = successful;
            this.resultCode = resultCode;
            this.error = error;
        }
    }

    /**
     * Outcome of trying to start a fetch. FAILED_SYNCHRONOUSLY means onFetchFailure has already
     * reported the error.
     */
    private enum FetchStartResult {
        NOT_STARTED,
        STARTED,
        FAILED_SYNCHRONOUSLY
    }
}

/*
 * Checks the rules the pack delivery code applies, one unit per test. It covers how each
 * AssetPackStatus and error code maps to fetch, pending, refresh, stall-retry and failure-wording
 * decisions, and how error codes are found in exception chains. It also covers the small state
 * holders the start-up screen uses: the stall watchdog, the confirmation and restart-cancellation
 * guards, the progress tracker, the refresh and fetch queues, the poll schedule and the Play task
 * generations. Each test drives one unit through a short sequence and asserts between steps, so
 * the order of calls inside a test is part of what it checks. Only the manifest test needs the
 * Robolectric application.
 */
package com.qualetra.zgs.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.qualetra.zgs.R;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the start-up screen's delivery paths rest on. */
@RunWith(RobolectricTestRunner.class)
public class PadRulesTest {
    /**
     * Each row gives a status followed by five 0/1 flags, one per policy method in the order of
     * the comment below. Only the five in-flight and waiting statuses keep a request pending, and
     * only COMPLETED can be refetched for a stall.
     */
    @Test
    public void statusesDecideFetchingPendingRefreshingAndStallRestarts() {
        // status: needsFetch, keepsRequestPending, shouldRefreshWhileMissing, canCancel, canRefetch
        int[][] table = {
                {AssetPackStatus.UNKNOWN, 1, 0, 0, 0, 0},
                {AssetPackStatus.NOT_INSTALLED, 1, 0, 0, 0, 0},
                {AssetPackStatus.FAILED, 1, 0, 0, 0, 0},
                {AssetPackStatus.CANCELED, 1, 0, 0, 0, 0},
                {AssetPackStatus.PENDING, 0, 1, 1, 1, 0},
                {AssetPackStatus.DOWNLOADING, 0, 1, 1, 1, 0},
                {AssetPackStatus.TRANSFERRING, 0, 1, 1, 1, 0},
                {AssetPackStatus.COMPLETED, 0, 0, 1, 0, 1},
                {AssetPackStatus.WAITING_FOR_WIFI, 0, 1, 0, 0, 0},
                {AssetPackStatus.REQUIRES_USER_CONFIRMATION, 0, 1, 0, 0, 0},
        };
        for (int[] row : table) {
            // The status number is the failure message, so a failing assert names the row that
            // broke.
            String at = "status " + row[0];
            assertEquals(at, row[1] == 1, PadAssetPackPolicy.needsFetch(row[0]));
            assertEquals(at, row[2] == 1, PadAssetPackPolicy.keepsRequestPending(row[0]));
            assertEquals(at, row[3] == 1, PadAssetPackPolicy.shouldRefreshWhileMissing(row[0]));
            // Only the three statuses of a running download (PENDING, DOWNLOADING, TRANSFERRING)
            // may be cancelled to restart a stall.
            assertEquals(at, row[4] == 1, PadAssetPackPolicy.canCancelForStallRetry(row[0]));
            assertEquals(at, row[5] == 1, PadAssetPackPolicy.canRefetchForStallRetry(row[0]));
        }
        // A request in flight keeps even a failed pack pending.
        assertTrue(PadAssetPackPolicy.keepsRequestPending(AssetPackStatus.FAILED, true));
    }

    /**
     * The ranks order failures: a FAILED status beats CANCELED, and a known error code lifts
     * either by two. For example, FAILED with a network error ranks 4, and CANCELED with code 0
     * ranks 1. A status that is not a failure ranks -1.
     */
    @Test
    public void failuresAreRankedAndWordedByTheirErrorCode() {
        assertEquals(4, PadAssetPackPolicy.failurePriority(AssetPackStatus.FAILED, AssetPackErrorCode.NETWORK_ERROR));
        assertEquals(3, PadAssetPackPolicy.failurePriority(AssetPackStatus.CANCELED, AssetPackErrorCode.NETWORK_ERROR));
        assertEquals(2, PadAssetPackPolicy.failurePriority(AssetPackStatus.FAILED, 0));
        assertEquals(1, PadAssetPackPolicy.failurePriority(AssetPackStatus.CANCELED, 0));
        assertEquals(-1, PadAssetPackPolicy.failurePriority(AssetPackStatus.DOWNLOADING, AssetPackErrorCode.NETWORK_ERROR));

        // A nonzero error code yields 0 here, meaning no plain message, so the wording comes from
        // errorReasonResource instead. Code 0 counts as no code and gets the plain canceled or
        // failed text.
        assertEquals(0, PadAssetPackPolicy.plainFailureMessageResource(AssetPackStatus.FAILED, AssetPackErrorCode.PACK_UNAVAILABLE));
        assertEquals(R.string.pad_download_canceled, PadAssetPackPolicy.plainFailureMessageResource(AssetPackStatus.CANCELED, 0));
        assertEquals(R.string.pad_download_failed, PadAssetPackPolicy.plainFailureMessageResource(AssetPackStatus.FAILED, 0));

        assertEquals(R.string.pad_error_pack_unavailable, PadAssetPackPolicy.errorReasonResource(AssetPackErrorCode.PACK_UNAVAILABLE));
        // Raw numbers work as well as the named constants. Any code without a listed reason, such
        // as 0 or -99, falls back to the unknown-error text.
        assertEquals(R.string.pad_error_play_store_not_found, PadAssetPackPolicy.errorReasonResource(-11));
        assertEquals(R.string.pad_error_unknown, PadAssetPackPolicy.errorReasonResource(0));
        assertEquals(R.string.pad_error_unknown, PadAssetPackPolicy.errorReasonResource(-99));

        assertTrue(PadAssetPackPolicy.shouldReconcileConfirmationFailure(AssetPackErrorCode.CONFIRMATION_NOT_REQUIRED));
        assertFalse(PadAssetPackPolicy.shouldReconcileConfirmationFailure(AssetPackErrorCode.NETWORK_ERROR));
    }

    /**
     * The code is taken from the first AssetPackException found by walking getCause, two levels
     * deep here. A chain with none, a null throwable, or a cycle all give 0, so the walk has to
     * end on a cycle rather than loop forever.
     */
    @Test
    public void errorCodesAreFoundAlongTheCauseChainAndCyclesEnd() {
        AssetPackException unavailable = new AssetPackException(AssetPackErrorCode.PACK_UNAVAILABLE, "missing");
        assertEquals(AssetPackErrorCode.PACK_UNAVAILABLE,
                PadAssetPackPolicy.findErrorCode(new RuntimeException(new IllegalStateException(unavailable))));
        assertEquals(0, PadAssetPackPolicy.findErrorCode(new RuntimeException("plain")));
        Exception first = new Exception("a");
        Exception second = new Exception("b", first);
        // initCause closes the loop first -> second -> first, which a plain cause walk would never
        // leave.
        first.initCause(second);
        assertEquals(0, PadAssetPackPolicy.findErrorCode(first));
        assertEquals(0, PadAssetPackPolicy.findErrorCode(null));
    }

    /**
     * Arguments are pack name, status, two byte counts, transfer percent and whether the
     * observation counts toward a stall.
     */
    @Test
    public void theWatchdogMarksAStallOnlyAfterThreeUnchangedRefreshedObservations() {
        PadDownloadWatchdog watchdog = new PadDownloadWatchdog();
        watchdog.observe("a", AssetPackStatus.DOWNLOADING, 10, 100, 0, true);
        watchdog.observe("a", AssetPackStatus.DOWNLOADING, 10, 100, 0, true);
        watchdog.observe("a", AssetPackStatus.DOWNLOADING, 10, 100, 0, false);
        watchdog.observe("a", AssetPackStatus.DOWNLOADING, 10, 100, 0, true);
        assertFalse(watchdog.isStalled("a"));
        // The fifth call is the third counted repeat after the first, and it marks the stall. Its
        // 77 percent is ignored because the status is DOWNLOADING, not TRANSFERRING.
        watchdog.observe("a", AssetPackStatus.DOWNLOADING, 10, 100, 77, true);
        assertTrue("a percent outside transferring is no progress", watchdog.isStalled("a"));

        watchdog.observe("a", AssetPackStatus.DOWNLOADING, 11, 100, 0, true);
        assertFalse("progress withdraws the stall", watchdog.isStalled("a"));
        // A change in downloaded bytes resets the count, and three unchanged counted calls after
        // it stall the pack again.
        for (int i = 0; i < 3; i++) watchdog.observe("a", AssetPackStatus.DOWNLOADING, 11, 100, 0, true);
        assertTrue(watchdog.isStalled("a"));
        watchdog.observe("a", AssetPackStatus.WAITING_FOR_WIFI, 11, 100, 0, true);
        assertFalse("a state that is not a missing download clears it", watchdog.isStalled("a"));

        // While TRANSFERRING, the bytes stay at 100/100 but the percent moves from 40 to 41, and
        // only one unchanged repeat follows. So there is no stall.
        watchdog.observe("b", AssetPackStatus.TRANSFERRING, 100, 100, 40, true);
        watchdog.observe("b", AssetPackStatus.TRANSFERRING, 100, 100, 41, true);
        watchdog.observe("b", AssetPackStatus.TRANSFERRING, 100, 100, 41, true);
        assertFalse("transfer percent counts as progress", watchdog.isStalled("b"));

        // The constructor takes a threshold, and zero is refused.
        assertThrows(IllegalArgumentException.class, () -> new PadDownloadWatchdog(0));
    }

    /**
     * A reconciliation must be begun before it can complete or fail. Completion reports true only
     * once. A failure turns into a required retry, and retry() clears both the required flag and
     * any pending reconciliation.
     */
    @Test
    public void confirmationGuardTurnsAFailedReconciliationIntoARequiredRetry() {
        PadConfirmationRetryGuard guard = new PadConfirmationRetryGuard();
        guard.failReconciliation();
        assertFalse("nothing to fail without a reconciliation", guard.isRetryRequired());
        guard.beginReconciliation();
        assertTrue(guard.completeReconciliation());
        assertFalse("completes once", guard.completeReconciliation());
        guard.beginReconciliation();
        guard.failReconciliation();
        assertTrue(guard.isRetryRequired());
        assertTrue("a confirmation state keeps the failure up", guard.shouldSuppress(true));
        assertFalse("any other state releases it", guard.shouldSuppress(false));
        guard.requireRetry();
        guard.beginReconciliation();
        guard.retry();
        assertFalse(guard.isRetryRequired() || guard.isReconciliationPending());
    }

    /**
     * Each expect() returns a fresh number, and a second expect for the same pack supersedes the
     * first. Only the newest number can expire the marker. The marker swallows exactly one
     * CANCELED status and ignores other statuses. Once that cancellation is consumed, expiring
     * reports false.
     */
    @Test
    public void restartGuardSuppressesOneExpectedCancellationAndOnlyItsOwnerExpiresIt() {
        PadRestartCancellationGuard guard = new PadRestartCancellationGuard();
        int old = guard.expect("a");
        int current = guard.expect("a");
        assertFalse(guard.suppressIfExpected("a", AssetPackStatus.DOWNLOADING));
        assertFalse("a superseded request cannot expire the marker", guard.expire("a", old));
        assertTrue(guard.suppressIfExpected("a", AssetPackStatus.CANCELED));
        assertFalse("one cancellation each", guard.suppressIfExpected("a", AssetPackStatus.CANCELED));
        assertFalse(guard.expire("a", current));

        int beforeClear = guard.expect("b");
        guard.clear();
        int afterClear = guard.expect("b");
        // Numbers keep counting after clear(), so a number handed out before the clear cannot
        // expire the marker set after it.
        assertFalse("numbers are not reused after clear", guard.expire("b", beforeClear));
        assertTrue(guard.expire("b", afterClear));
        assertFalse(guard.suppressIfExpected("b", AssetPackStatus.CANCELED));
    }

    /**
     * Arguments are download percent, transfer percent and whether the transfer phase is seen.
     * Download never goes down: 35 after 40 is ignored. A transfer report raises download to 100,
     * and 120 is held to 100.
     */
    @Test
    public void progressNeverMovesBackAndTransferImpliesADoneDownload() {
        PadDeliveryProgressTracker progress = new PadDeliveryProgressTracker();
        progress.observe(40, 0, false);
        progress.observe(35, -5, false);
        assertEquals(40, progress.downloadPercentage());
        assertFalse(progress.transferPhaseStarted());
        progress.observe(60, 120, true);
        assertEquals(100, progress.downloadPercentage());
        assertEquals(100, progress.transferPercentage());
        assertTrue(progress.transferPhaseStarted());
        progress.reset();
        assertEquals(0, progress.downloadPercentage());
        assertFalse(progress.transferPhaseStarted());
    }

    @Test
    public void queuesMergeRequests() {
        PadDeferredRefreshQueue refreshes = new PadDeferredRefreshQueue();
        assertNull(refreshes.take());
        refreshes.add(false, true);
        refreshes.add(true, false);
        PadDeferredRefreshQueue.Request merged = refreshes.take();
        assertTrue("fetching is ORed", merged.fetchMissing);
        assertFalse("stall counting is ANDed", merged.countForStall);
        assertNull(refreshes.take());
        refreshes.add(false, true);
        assertTrue("a fresh queue takes the first request's stall counting", refreshes.take().countForStall);

        PadFetchRequestQueue fetches = new PadFetchRequestQueue();
        // The fetch queue drops names it already holds and keeps first-seen order, so "b", "a",
        // "c".
        fetches.addAll(List.of("b", "a"));
        fetches.addAll(List.of("a", "c"));
        assertEquals(List.of("b", "a", "c"), fetches.takeAll());
        assertTrue(fetches.isEmpty());

        PadDownloadRefreshSchedule polls = new PadDownloadRefreshSchedule();
        // schedule() returns false while a poll is outstanding. consume() frees the slot again.
        assertTrue(polls.schedule());
        assertFalse("one poll outstanding at a time", polls.schedule());
        polls.consume();
        assertTrue(polls.schedule());
    }

    @Test
    public void playTaskGenerationsDropStaleResults() {
        PadPlayTaskState task = new PadPlayTaskState();
        int first = task.start();
        assertThrows(IllegalStateException.class, task::start);
        assertTrue(task.invalidate());
        assertFalse("an invalidated task's result is stale", task.finish(first));
        int second = task.start();
        assertTrue(task.finish(second));
        assertFalse("finishes once", task.finish(second));
        assertFalse(task.invalidate());
        task.reset();
        assertFalse(task.finish(second));
    }

    @Test
    public void theManifestListsPacksInNameOrderWithTheirCaskets() {
        PadPackManifest manifest = PadPackManifest.load(RuntimeEnvironment.getApplication());
        assertEquals(List.of("core_pack", "world_pack"), manifest.packNames());
        assertEquals(Set.of("core.casket", "ui.casket"), manifest.casketsForPack("core_pack"));
        assertEquals(Set.of(), manifest.casketsForPack("missing_pack"));
    }
}

/*
 * Detects when a missing asset pack's download stops making progress. Each observe call reduces a
 * pack's status, byte counts and percent to a snapshot and compares it with the last one stored
 * for that pack. A change resets that pack's count. Each unchanged snapshot that came with a
 * refresh attempt adds one to the count, and reaching the limit puts the pack in the stalled set
 * that isStalled reads. All three collections are keyed by pack name and are always cleared
 * together.
 */
package com.qualetra.zgs.pad;

import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks repeated unchanged observations and marks a missing pack stalled only
 * when the active refresh hook fired that many times without progress.
 */
final class PadDownloadWatchdog {
    /**
     * With the default of 3, a pack is marked stalled on the third unchanged snapshot that comes
     * with a refresh attempt.
     */
    private static final int DEFAULT_UNCHANGED_REFRESH_LIMIT = 3;

    private final int unchangedRefreshLimit;
    /**
     * Holds a snapshot only for statuses where shouldRefreshWhileMissing returns true; any other
     * status removes the entry.
     */
    private final Map<String, Observation> observations = new HashMap<>();
    /**
     * Counts unchanged refresh observations in a row; a missing entry means zero.
     */
    private final Map<String, Integer> unchangedRefreshCounts = new HashMap<>();
    private final Set<String> stalledPacks = new HashSet<>();

    PadDownloadWatchdog() {
        this(DEFAULT_UNCHANGED_REFRESH_LIMIT);
    }

    PadDownloadWatchdog(int unchangedRefreshLimit) {
        // The count starts at 1, so a limit below 1 would stall a pack on its first unchanged
        // refresh; such limits are rejected.
        if (unchangedRefreshLimit <= 0) {
            throw new IllegalArgumentException("unchangedRefreshLimit must be positive");
        }
        this.unchangedRefreshLimit = unchangedRefreshLimit;
    }

    /**
     * Records a pack snapshot. Only active missing states participate in stall
     * detection; non-missing observations clear any previous conclusion.
     */
    void observe(String name, int status, long transferredBytes, long totalBytes,
            int transferPercent, boolean refreshAttempted) {
        // A status outside the refresh set wipes all three records, so a later return to a missing
        // state starts counting from scratch.
        if (!PadAssetPackPolicy.shouldRefreshWhileMissing(status)) {
            clear(name);
            return;
        }
        // Negative byte counts become 0, and percent is clamped to 0..100 (150 becomes 100).
        // Percent is forced to 0 outside TRANSFERRING, so a percent reported in other states
        // cannot count as a change.
        Observation current = new Observation(status, Math.max(0L, transferredBytes), Math.max(0L, totalBytes),
                status == AssetPackStatus.TRANSFERRING
                        ? Math.max(0, Math.min(100, transferPercent))
                        : 0);
        Observation previous = observations.put(name, current);
        // A pack's first snapshot, or any changed field, counts as progress and drops both the
        // count and any stalled mark.
        if (previous == null || current.differsFrom(previous)) {
            unchangedRefreshCounts.remove(name);
            stalledPacks.remove(name);
            return;
        }
        // An unchanged snapshot without a refresh neither adds to nor resets the count. With a
        // limit of 3: new, same+refresh (1), same (1), same+refresh (2), same+refresh (3) gives
        // stalled on the fifth call.
        if (refreshAttempted) {
            int count = unchangedRefreshCounts.get(name) == null ? 1 : unchangedRefreshCounts.get(name) + 1;
            unchangedRefreshCounts.put(name, count);
            // Further unchanged refreshes keep counting past the limit; only a change or clear
            // removes the stalled mark.
            if (count >= unchangedRefreshLimit) {
                stalledPacks.add(name);
            }
        }
    }

    boolean isStalled(String name) {
        return stalledPacks.contains(name);
    }

    void clear(String name) {
        observations.remove(name);
        unchangedRefreshCounts.remove(name);
        stalledPacks.remove(name);
    }

    void clear() {
        observations.clear();
        unchangedRefreshCounts.clear();
        stalledPacks.clear();
    }

    private static final class Observation {
        final int status;
        final long transferredBytes;
        final long totalBytes;
        final int transferPercent;

        Observation(int status, long transferredBytes, long totalBytes, int transferPercent) {
            this.status = status;
            this.transferredBytes = transferredBytes;
            this.totalBytes = totalBytes;
            this.transferPercent = transferPercent;
        }

        /**
         * Compares the clamped values, so raw inputs that differ only outside the clamped range
         * are treated as equal.
         */
        boolean differsFrom(Observation previous) {
            return status != previous.status
                    || transferredBytes != previous.transferredBytes
                    || totalBytes != previous.totalBytes
                    || transferPercent != previous.transferPercent;
        }
    }
}

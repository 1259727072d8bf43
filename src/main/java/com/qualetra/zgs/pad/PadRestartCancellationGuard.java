package com.qualetra.zgs.pad;

import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Suppresses cancellations that were expected for a pack. Each expectation is
 * tagged with a generation so a newer request for the same pack replaces it.
 */
final class PadRestartCancellationGuard {
    private final Map<String, Integer> expectedGenerations = new HashMap<>();
    private int nextGeneration;

    int expect(String packName) {
        // One counter serves all packs, so every expectation in this guard gets a distinct number.
        int generation = ++nextGeneration;
        expectedGenerations.put(packName, generation);
        return generation;
    }

    /**
     * Removes and reports the pack's expectation only for the canceled status;
     * any other status leaves the expectation in place.
     */
    boolean suppressIfExpected(String packName, @AssetPackStatus int status) {
        // Only the canceled status consumes the expectation. Progress or other updates leave it
        // for the cancellation still to come.
        if (status != AssetPackStatus.CANCELED) {
            return false;
        }
        // Each expectation suppresses one cancellation. A second cancellation for the same pack is
        // reported unless expect is called again.
        return expectedGenerations.remove(packName) != null;
    }

    /**
     * Returns true only when the submitted request still owns the expectation.
     * A superseded request must not expire a marker that now belongs to another
     * request for the same pack.
     */
    boolean expire(String packName, int generation) {
        Integer expected = expectedGenerations.get(packName);
        // A mismatch means a newer expect replaced this request's marker, so that marker is left
        // alone.
        if (expected == null || expected != generation) {
            return false;
        }
        expectedGenerations.remove(packName);
        return true;
    }

    void clear() {
        // The counter is kept, so numbers issued before clear never collide with later ones.
        expectedGenerations.clear();
    }
}

package com.qualetra.zgs.pad;

/**
 * Tracks the single in-flight Play task. Generations prevent callbacks from a
 * task that has already been replaced or invalidated from clearing newer state.
 */
final class PadPlayTaskState {
    private boolean inFlight;
    private int generation;

    boolean isInFlight() {
        return inFlight;
    }

    int start() {
        if (inFlight) {
            throw new IllegalStateException("A Play task is already in flight");
        }
        inFlight = true;
        // Each start gets a new generation number, so callbacks from earlier tasks can be told
        // apart.
        return ++generation;
    }

    /** Clears only the currently active generation. */
    boolean finish(int taskGeneration) {
        // A stale or repeated finish returns false and leaves the current task in flight.
        if (!inFlight || taskGeneration != generation) {
            return false;
        }
        inFlight = false;
        return true;
    }

    /** Invalidates the active task, if there is one. */
    boolean invalidate() {
        if (!inFlight) {
            return false;
        }
        generation++;
        inFlight = false;
        return true;
    }

    void reset() {
        // Unlike invalidate, this bumps the generation even when idle, so no generation handed out
        // earlier can finish afterwards.
        generation++;
        inFlight = false;
    }
}

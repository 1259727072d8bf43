/*
 * Contract for startup work that reports readiness through Listener.onReady with a list of extra
 * library names; every lifecycle and back-press hook defaults to a no-op or false.
 */
package com.qualetra.zgs;

import java.util.List;

public interface StartupCoordinator {
    interface Listener {
        void onReady(List<String> extraLibs);
    }

    void start();

    default void onStart() {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onStop() {
    }

    default void destroy() {
    }

    default boolean handleBackPressed() {
        return false;
    }

    default boolean interceptsBackPressed() {
        return false;
    }
}

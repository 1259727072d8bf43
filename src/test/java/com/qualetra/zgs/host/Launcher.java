package com.qualetra.zgs.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * The host's part for Robolectric: starts the app the way Android would, in one Robolectric
 * sandbox (see HostSession), and reads its commands from standard input.
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(HostSession.class);
        result.getFailures().forEach(failure -> System.out.println("host: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

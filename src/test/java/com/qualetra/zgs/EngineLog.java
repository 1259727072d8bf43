package com.qualetra.zgs;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Reads what the engine stand-in printed: surefire names the file in ZGIJNI_LOG. */
public final class EngineLog {
    private final long start = length();

    private static Path file() {
        return Path.of(System.getenv("ZGIJNI_LOG"));
    }

    private static long length() {
        try {
            return Files.exists(file()) ? Files.size(file()) : 0;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The engine calls since this log was opened. */
    public String calls() {
        try {
            byte[] all = Files.exists(file()) ? Files.readAllBytes(file()) : new byte[0];
            return new String(all, (int) start, all.length - (int) start, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the engine was called with the given text, or fails. */
    public void await(String call, BooleanSupplier pump) {
        for (int i = 0; i < 500 && !calls().contains(call); i++) pump.getAsBoolean();
        assertTrue(call + " not in " + calls(), calls().contains(call));
    }
}

/*
 * Implements ILogPrinter by passing every level, with or without a throwable, straight to the
 * matching android.util.Log call, using the caller's tag unchanged and reporting "Logcat" as its
 * name.
 */
package com.qualetra.sdk.util;

import android.util.Log;

public class LogcatPrinter implements ILogPrinter {
    private static final String NAME = "Logcat";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    @Override
    public void debug(String tag, String message, Throwable throwable) {
        // The throwable overloads let Log append the stack trace after the message in the same
        // entry.
        Log.d(tag, message, throwable);
    }

    @Override
    public void info(String tag, String message) {
        Log.i(tag, message);
    }

    @Override
    public void info(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    @Override
    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    @Override
    public void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    @Override
    public void error(String tag, String message) {
        Log.e(tag, message);
    }

    @Override
    public void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}

package com.qualetra.sdk.util;

/**
 * One output of Logger; Logger keeps at most one printer per name.
 */
public interface ILogPrinter {
    String getName();

    void debug(String tag, String message);

    void debug(String tag, String message, Throwable throwable);

    void info(String tag, String message);

    void info(String tag, String message, Throwable throwable);

    void warn(String tag, String message);

    void warn(String tag, String message, Throwable throwable);

    void error(String tag, String message);

    void error(String tag, String message, Throwable throwable);
}

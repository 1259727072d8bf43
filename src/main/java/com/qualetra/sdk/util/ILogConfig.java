package com.qualetra.sdk.util;

/**
 * Chooses the lowest level Logger prints for a tag in a debug or release build.
 */
public interface ILogConfig {
    enum BuildConfigLevel {
        DEBUG,
        RELEASE
    }

    LogLevel getLogLevel(BuildConfigLevel buildConfigLevel, String tag);

    void setLogLevel(LogLevel logLevel);
}

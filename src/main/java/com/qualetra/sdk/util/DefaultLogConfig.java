package com.qualetra.sdk.util;

/**
 * One level for every tag: the level set last, or until one is set DEBUG in a debug build and WARN
 * in a release build.
 */
public class DefaultLogConfig implements ILogConfig {
    private volatile LogLevel logLevel;

    @Override
    public LogLevel getLogLevel(BuildConfigLevel buildConfigLevel, String tag) {
        LogLevel level = logLevel;
        if (level != null) {
            return level;
        }
        return buildConfigLevel == BuildConfigLevel.DEBUG ? LogLevel.DEBUG : LogLevel.WARN;
    }

    @Override
    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}

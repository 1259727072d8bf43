package com.qualetra.sdk.util;

/**
 * From the most to the least verbose; Logger compares levels by this order.
 */
public enum LogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}

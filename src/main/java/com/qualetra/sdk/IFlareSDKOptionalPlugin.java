package com.qualetra.sdk;

/**
 * Marks a plugin that loads only when its config object sets "enabled".
 */
public interface IFlareSDKOptionalPlugin {
}

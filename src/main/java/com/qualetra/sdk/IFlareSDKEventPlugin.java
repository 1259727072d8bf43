package com.qualetra.sdk;

import java.util.Map;

public interface IFlareSDKEventPlugin {
    /**
     * eventParameters may be null.
     */
    void trackEvent(String eventName, Map<String, Object> eventParameters);
}

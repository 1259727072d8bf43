package com.qualetra.sdk.incubationplugin;

import java.util.Map;

/**
 * One tracked event as the gateway receives it; timestamp is in milliseconds since the epoch. An
 * event tracked before the platform user is known gets the user when it is sent.
 */
public class TrackingEvent {
    private String platformUserId;
    private final String eventName;
    private final long timestamp;
    private final Map<String, Object> parameters;

    public TrackingEvent(String eventName, long timestamp, Map<String, Object> parameters) {
        this.eventName = eventName;
        this.timestamp = timestamp;
        this.parameters = parameters;
    }

    void assignPlatformUser(String platformUserId) {
        if (this.platformUserId == null) {
            this.platformUserId = platformUserId;
        }
    }
}

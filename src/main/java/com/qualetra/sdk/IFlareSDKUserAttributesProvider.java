package com.qualetra.sdk;

import java.util.Map;

/**
 * Holds the user attributes and tells one listener about each update.
 */
public interface IFlareSDKUserAttributesProvider {
    void setListener(UserAttributesListener listener);

    void updateUserAttributes(Map<String, Object> userAttributes);

    interface UserAttributesListener {
        /**
         * Receives the attributes of one update, not the merged map.
         */
        void callback(Map<String, Object> userAttributes);
    }
}

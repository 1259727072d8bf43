// Stand-in for Appboy's slideup in-app message (com.appboy.models.InAppMessageSlideup).
package com.appboy.models;

import java.util.Map;

public class InAppMessageSlideup implements IInAppMessage {
    private final String message;
    private final Map<String, String> extras;

    public InAppMessageSlideup(String message, Map<String, String> extras) {
        this.message = message;
        this.extras = extras;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public Map<String, String> getExtras() {
        return extras;
    }
}

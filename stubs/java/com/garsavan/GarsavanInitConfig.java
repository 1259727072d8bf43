// Stand-in for the Garsavan ads SDK's init settings: the keys and the user id, all required.
package com.garsavan;

import java.util.Objects;

public final class GarsavanInitConfig {
    private final String apiKey;
    private final String appId;
    private final String userId;

    public GarsavanInitConfig(String apiKey, String appId, String userId) {
        this.apiKey = Objects.requireNonNull(apiKey, "apiKey");
        this.appId = Objects.requireNonNull(appId, "appId");
        this.userId = Objects.requireNonNull(userId, "userId");
    }

    String getAppId() {
        return appId;
    }

    String getUserId() {
        return userId;
    }
}

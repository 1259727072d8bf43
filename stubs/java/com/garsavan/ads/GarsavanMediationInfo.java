// Stand-in for the Garsavan ads SDK's mediation settings: which mediation SDK and its key (extras are unused).
package com.garsavan.ads;

import java.util.Map;

public final class GarsavanMediationInfo {
    public enum GarsavanMediationType {
        MAX
    }

    private final GarsavanMediationType type;
    private final String sdkKey;

    public GarsavanMediationInfo(GarsavanMediationType type, String sdkKey, Map<String, String> extras) {
        this.type = type;
        this.sdkKey = sdkKey;
    }

    public GarsavanMediationType getType() {
        return type;
    }

    public String getSdkKey() {
        return sdkKey;
    }
}

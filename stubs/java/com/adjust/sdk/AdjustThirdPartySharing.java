// Stand-in for the Adjust SDK's third-party sharing settings (com.adjust.sdk.AdjustThirdPartySharing):
// whether sharing is on, and options grouped by partner.
package com.adjust.sdk;

import java.util.Map;
import java.util.TreeMap;

public class AdjustThirdPartySharing {
    final Boolean enabled;
    final Map<String, Map<String, String>> granularOptions = new TreeMap<>();

    public AdjustThirdPartySharing(Boolean isEnabled) {
        this.enabled = isEnabled;
    }

    public void addGranularOption(String partnerName, String key, String value) {
        granularOptions.computeIfAbsent(partnerName, p -> new TreeMap<>()).put(key, value);
    }
}

// Stand-in for the Adjust SDK's helpers (com.adjust.sdk.Util). The stand-in's uninstall-detection
// push is a data message whose "adjust_purpose" is "uninstall detection".
package com.adjust.sdk;

import java.util.Map;

public class Util {
    public static boolean isAdjustUninstallDetectionPayload(Map<String, String> payload) {
        return payload != null && "uninstall detection".equals(payload.get("adjust_purpose"));
    }
}

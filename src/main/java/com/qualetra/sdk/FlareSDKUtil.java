package com.qualetra.sdk;

import java.util.Map;

public final class FlareSDKUtil {
    private FlareSDKUtil() {
    }

    /**
     * Equal maps give equal hashes; a null or empty map gives 0.
     */
    public static int getHashFromMap(Map<String, Object> map) {
        return map == null ? 0 : map.hashCode();
    }

    /**
     * True only when the key holds boolean true; a missing key means false.
     */
    public static boolean isOptionalConfigFlagSet(Map<String, Object> config, String key) {
        return Boolean.TRUE.equals(config.get(key));
    }
}

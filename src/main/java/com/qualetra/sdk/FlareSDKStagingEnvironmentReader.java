package com.qualetra.sdk;

import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * A debuggable build runs against the staging environment; any other build is live.
 */
public final class FlareSDKStagingEnvironmentReader {
    private FlareSDKStagingEnvironmentReader() {
    }

    public static boolean isStagingEnvironment(Application application) {
        return (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

// Stand-in for the Adjust SDK's start settings (com.adjust.sdk.AdjustConfig).
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    final String packageName;
    final String appToken;
    final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.packageName = context.getPackageName();
        this.appToken = appToken;
        this.environment = environment;
    }
}

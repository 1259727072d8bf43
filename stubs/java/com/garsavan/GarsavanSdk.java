// Stand-in for the Garsavan ads SDK's entry point (a plain ad service, no network): initialize
// answers on the main looper with the user's group, and getAds gives the rewarded-ad service.
package com.garsavan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;
import com.garsavan.ads.GarsavanAds;
import com.garsavan.ads.GarsavanMediationInfo;
import com.garsavan.internal.util.GarsavanLogger;

public final class GarsavanSdk {
    private static final GarsavanAds ADS = new GarsavanAds();

    private GarsavanSdk() {
    }

    public static void initialize(Context context, GarsavanInitConfig config, GarsavanMediationInfo mediation, GarsavanInitCallback callback) {
        if (context == null || config == null || mediation == null || callback == null) {
            throw new NullPointerException("initialize needs a context, a config, mediation info and a callback");
        }
        // Users are split into the two groups by a stable hash of their id.
        GarsavanUserGroup group = Math.floorMod(config.getUserId().hashCode(), 2) == 0 ? GarsavanUserGroup.TRIAL : GarsavanUserGroup.HOLDOUT;
        if (mediation.getType() == GarsavanMediationInfo.GarsavanMediationType.MAX) {
            AppLovinSdk.getInstance(context).initialize(mediation.getSdkKey());
        }
        GarsavanLogger.log("initialize app " + config.getAppId() + " user " + config.getUserId() + " -> " + group);
        GarsavanInitResponse response = new GarsavanInitResponse(new GarsavanSmartFloors(true, group));
        new Handler(Looper.getMainLooper()).post(() -> callback.onInit(response));
    }

    public static GarsavanAds getAds() {
        return ADS;
    }
}

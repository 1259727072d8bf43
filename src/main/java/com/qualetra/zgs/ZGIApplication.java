package com.qualetra.zgs;

import com.qualetra.sdk.FlareSDKMultiDexApplication;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class ZGIApplication extends FlareSDKMultiDexApplication {

    public static void safedk_ZGIApplication_onCreate_74321851087ff38430c5b8a08b540a71(ZGIApplication application) {
        application.super$onCreate();
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/qualetra/zgs/ZGIApplication;->onCreate()V");
        // The hook runs before the superclass onCreate, and this order is kept.
        DexBridge.appClassOnCreateBefore(this);
        safedk_ZGIApplication_onCreate_74321851087ff38430c5b8a08b540a71(this);
    }

    private void super$onCreate() {
        // The superclass onCreate is reached only through this private bridge.
        super.onCreate();
    }
}

/*
 * Application class whose onCreate logs the call, passes the app to a bridge hook, then runs the
 * base onCreate through a static helper and private wrapper.
 */
package com.qualetra.zgs;

import com.qualetra.sdk.FlareSDKMultiDexApplication;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public class ZGIApplication extends FlareSDKMultiDexApplication {

    public static void callSuperOnCreate(ZGIApplication application) {
        application.superOnCreate();
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/qualetra/zgs/ZGIApplication;->onCreate()V");
        // The hook runs before the base class onCreate, so it sees the application uninitialized.
        DexBridge.appClassOnCreateBefore(this);
        callSuperOnCreate(this);
    }

    private void superOnCreate() {
        super.onCreate();
    }
}

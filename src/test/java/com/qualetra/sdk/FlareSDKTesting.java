package com.qualetra.sdk;

import static org.junit.Assert.fail;

import android.app.Application;

import com.qualetra.gateway.IncubationGatewayServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the SDK tests share: the app, its shipped config pointed at one gateway, waiting. */
public final class FlareSDKTesting {
    private static IncubationGatewayServer gateway;

    private FlareSDKTesting() {
    }

    /** The app after its own SDK build, so that build no longer races the test's instance. */
    public static Application app() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((FlareSDKApplication) app).singleThreadExecutor().submit(() -> { }).get();
        app.getSharedPreferences("com.qualetra.sdk.incubationplugin", Application.MODE_PRIVATE).edit().clear().commit();
        return app;
    }

    public static synchronized IncubationGatewayServer gateway() throws IOException, InterruptedException {
        if (gateway == null) {
            gateway = IncubationGatewayServer.start(0);
        }
        return gateway;
    }

    /** The shipped flaresdk.json, with the gateway's address in place of the shipped one. */
    public static String shippedConfig(Application app) throws IOException, InterruptedException {
        return FlareSDKConfigReader.readConfig(app).replace("http://127.0.0.1:" + IncubationGatewayServer.DEFAULT_PORT, gateway().baseUrl());
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> messages.add(item.msg));
        return messages;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }
}

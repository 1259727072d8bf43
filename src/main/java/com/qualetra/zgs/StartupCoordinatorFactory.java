/*
 * Builds the startup coordinator by loading a fixed class name through reflection, so this code
 * holds no compile-time reference to that class.
 */
package com.qualetra.zgs;

import java.lang.reflect.Constructor;
import java.util.Collections;

public final class StartupCoordinatorFactory {
    private static final String PAD_COORDINATOR_CLASS = "com.qualetra.zgs.pad.PadStartupCoordinator";

    private StartupCoordinatorFactory() {
    }

    public static StartupCoordinator create(ZGIActivity activity, StartupCoordinator.Listener listener) {
        try {
            Class<?> coordinatorClass = Class.forName(PAD_COORDINATOR_CLASS);
            Constructor<?> constructor = coordinatorClass.getConstructor(ZGIActivity.class, StartupCoordinator.Listener.class);
            return (StartupCoordinator) constructor.newInstance(activity, listener);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Unable to create the PAD startup coordinator", e);
        }
    }

    private static void notifyReadyWithEmptyList(StartupCoordinator.Listener listener) {
        listener.onReady(Collections.emptyList());
    }
}

package com.vellerio.saydmutawliyousefmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the host's part for services under Robolectric, as Android would: creates a service on first use, lets
 * bindService calls connect to it with its binder, and hands every started intent to its service.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    ServiceHost() {
        // LocalBroadcastManager is one per process: without a fresh one, the receivers of earlier tests' services
        // would still answer this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The running instance of the service, created (and made bindable) on first use. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            services.put(type, controller);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    controller.get().onBind(new Intent(app, type)));
        }
        return type.cast(controller.get());
    }

    /** Creates the services a screen binds, before it binds them. */
    @SafeVarargs
    final ServiceHost bindable(Class<? extends Service>... types) {
        for (Class<? extends Service> type : types) service(type);
        return this;
    }

    /** Hands each started intent to its service and lets every looper run, until nothing more is started. */
    ServiceHost run() {
        for (int round = 0; round < 50; round++) {
            idleAll();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                idleAll();
                if (shadowOf(app).peekNextStartedService() == null) return this;
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                ((ServiceController<?>) services.get(type)).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    /** Runs the main looper's due tasks and waits until each background looper is idle. */
    static void idleAll() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}

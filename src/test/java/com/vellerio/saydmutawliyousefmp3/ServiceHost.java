/*
 * Plays the system's part for the app's services in Robolectric tests. service creates each
 * service once through a ServiceController, keeps it in a map and registers its binder, so later
 * bindService calls connect to it. run takes the intents the app passed to startService, in order,
 * and delivers each one to its service's onStartCommand, while idleAll runs the loopers between
 * deliveries. A test creates a ServiceHost first, makes the bound services bindable before it
 * builds a screen, and calls run after each action.
 */
package com.vellerio.saydmutawliyousefmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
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

    /**
     * The actions the screens bind the services with. Robolectric routes a bind by its intent, and any other
     * bind to the service made bindable last, so each service is registered under these too.
     */
    private static final String[] BIND_ACTIONS = {"com.vellerio.saydmutawliyousefmp3.audio.action.START",
            "com.vellerio.saydmutawliyousefmp3.audio.action.PLAY", "com.vellerio.saydmutawliyousefmp3.AudioCache.action.START"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class; this map is what keeps each service to a single instance
     * for the whole test.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Goes up with each delivered start, so every onStartCommand gets a new start id.
     */
    private int startId;

    /**
     * Starts as a fresh process would. Robolectric renews the framework for each test but keeps the statics of
     * the app and its libraries, so the local broadcasts and the cache maps of earlier tests are dropped.
     */
    ServiceHost() {
        // Clearing the singleton makes the next getInstance build a new manager on this test's
        // application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** The running instance of the service, created (and made bindable) on first use. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create runs onCreate once; the service is only created here, not started, so that it
            // can be bound.
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            services.put(type, controller);
            ComponentName name = new ComponentName(app, type);
            // onBind is called once, and its binder is shared by every later bind.
            IBinder binder = controller.get().onBind(new Intent(app, type));
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            for (String action : BIND_ACTIONS) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, binder);
            }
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
        // At most 50 rounds, so services that keep starting services cannot loop forever; past
        // that, run returns and may leave intents queued.
        for (int round = 0; round < 50; round++) {
            idleAll();
            Intent intent = shadowOf(app).getNextStartedService();
            // No intent is queued, but idling again may let posted work start one, so the loop
            // ends only when none is waiting after that.
            if (intent == null) {
                idleAll();
                if (shadowOf(app).peekNextStartedService() == null) return this;
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Makes sure the controller exists before it is looked up; the intent is then
                // delivered with flags 0 and the next start id.
                service(type);
                ((ServiceController<?>) services.get(type)).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                // A started component whose class cannot be loaded cannot be served, so the run
                // fails.
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    /** Runs the main looper's due tasks and waits until each background looper is idle. */
    static void idleAll() {
        // Three passes, with background loopers before the main one each time, so work posted from
        // one looper to another also runs.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}

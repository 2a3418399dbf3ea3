package com.mivorio.dev800077.app920601;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part for the app's services under Robolectric, which runs none by itself: creates each
 * real service once, delivers the intents the app starts, lets bindService reach the service, and
 * runs the app's AsyncTasks, on a device whose storage is mounted.
 */
public final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /** Every intent delivered as a start, in order. */
    public final List<Intent> started = new ArrayList<>();
    private int startId;

    public ServiceHost() {
        // AsyncTasks run on the thread that executes them; settle() then delivers their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The device's storage is mounted.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // A new process: no receiver of an earlier one is left on the local broadcasts, and no
        // cache map in the cache's registry.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "cacheMaps");
        // The binds of the screens.
        bindable(new Intent("com.mivorio.dev800077.app920601.audio.action.START", null, app, SoundboardService.class));
        bindable(new Intent("com.mivorio.dev800077.app920601.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    private static void clear(Class<?> owner, String staticField) {
        try {
            Field field = owner.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) controller(new ComponentName(app, serviceClass)).get();
    }

    /** A bindService with this intent connects to the real service. */
    public void bindable(Intent bindIntent) {
        bindIntents.add(new Intent.FilterComparison(bindIntent));
        Service service = controller(bindIntent.getComponent()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bindIntent, bindIntent.getComponent(), service.onBind(bindIntent));
    }

    /** Runs the main looper, every started intent and the services' own work until all is done. */
    public void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists a bind among the started services; a bind starts nothing.
                if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                    continue;
                }
                started.add(intent);
                controller(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
                busy = true;
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                Looper looper = workLooper(controller.get());
                if (looper != null && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
        }
    }

    private ServiceController<? extends Service> controller(ComponentName component) {
        ServiceController<? extends Service> controller = services.get(component);
        if (controller == null) {
            try {
                Class<? extends Service> serviceClass =
                        Class.forName(component.getClassName()).asSubclass(Service.class);
                controller = Robolectric.buildService(serviceClass).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // An IntentService's worker runs only in settle(), so an intent started after another
            // finds it still queued.
            Looper looper = workLooper(controller.get());
            if (looper != null) {
                shadowOf(looper).pause();
            }
            services.put(component, controller);
        }
        return controller;
    }

    /** An IntentService's worker looper. */
    private static Looper workLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

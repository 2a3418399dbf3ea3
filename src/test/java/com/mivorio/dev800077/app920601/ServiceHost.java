package com.mivorio.dev800077.app920601;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Android's part for the app's services under Robolectric, which runs none by itself: creates each
 * real service once, delivers the intents the app starts, and lets bindService reach the service.
 */
public final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) controller(new ComponentName(app, serviceClass)).get();
    }

    /** A bindService with this intent connects to the real service. */
    public void bindable(Intent bindIntent) {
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

package com.calsarex.Ada.Dand.Masih;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.StandInServer;

/**
 * Plays the Android system's part under Robolectric: it creates each service the app starts or
 * binds once, hands bound clients that service's binder, and delivers the start requests the app
 * makes. Each request goes to the service's onStartCommand first, as on the main thread; an
 * IntentService's worker is held, and Host hands its requests to onHandleIntent on the calling
 * thread once the requests made so far have gone to onStartCommand, as a busy worker would.
 */
final class Host {
    static final int SERVER_PORT = 8765;
    /** How long every track lasts under Robolectric's MediaPlayer, in ms. */
    static final int TRACK_MILLIS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    /** The requests IntentServices have taken but not yet handled. */
    private final List<Intent> held = new ArrayList<>();
    final List<Intent> starts = new ArrayList<>();

    Host() {
        // A new process: the receivers of an earlier test's services and screens are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedServices", new StartRequests());
        bindable(new Intent(app, AudioCacheService.class));
        // Every source the app plays (asset, URL or cached file) is a track of TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(new Intent("com.calsarex.Ada.Dand.Masih.audio.action.START", null, app, AudioService.class));
    }

    /**
     * Robolectric records each bindService as a started service too, but Android starts nothing
     * for a bind: this list of start requests leaves those records out.
     */
    private static final class StartRequests extends ArrayList<Intent.FilterComparison> {
        @Override
        public boolean add(Intent.FilterComparison request) {
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                if (frame.getClassName().equals(ShadowInstrumentation.class.getName()) && frame.getMethodName().equals("bindService")) {
                    return false;
                }
            }
            return super.add(request);
        }
    }

    /**
     * Binds of an intent that equals this one get the binder of its service.
     */
    void bindable(Intent intent) {
        Service service = service(intent.getComponent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(new ComponentName(app, serviceClass));
    }

    private Service service(ComponentName component) {
        try {
            Class<?> serviceClass = Class.forName(component.getClassName());
            Service service = services.get(serviceClass);
            if (service == null) {
                service = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create().get();
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).pause();
                }
                services.put(serviceClass, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Delivers the start requests the app has made, and those they lead to, until none is left;
     * the main thread's pending work runs first. Returns how many were delivered; starts holds
     * them all, in order.
     */
    int deliverStarts() {
        idle();
        ShadowApplication shadowApp = shadowOf(app);
        int delivered = 0;
        while (true) {
            Intent intent = shadowApp.getNextStartedService();
            if (intent != null) {
                Service service = service(intent.getComponent());
                service.onStartCommand(intent, 0, ++startId);
                if (service instanceof IntentService) {
                    held.add(intent);
                }
                starts.add(intent);
                delivered++;
            } else if (!held.isEmpty()) {
                intent = held.remove(0);
                ReflectionHelpers.callInstanceMethod(service(intent.getComponent()), "onHandleIntent",
                        ClassParameter.from(Intent.class, intent));
            } else {
                return delivered;
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The stand-in for the content server that the playlists name, on this machine.
     */
    static StandInServer startServer() throws IOException {
        return StandInServer.start(SERVER_PORT, new File("stubs/www"));
    }
}

/*
 * Stand-in for the Android system's service manager, as Robolectric's shadow of ContextImpl:
 * started and bound service intents reach the app's own services (one instance per component, kept
 * while it is started or bound, created and called back on the main looper as Android does).
 * Intents for other packages keep Robolectric's behaviour. Registered in robolectric.properties; its
 * class initializer installs the platform security providers (HostSecurity) for every run.
 */
package host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Sends start, bind, unbind and stop intents that resolve to a service of the app's own package to
 * one kept Service instance per component, with creation and callbacks posted to the main looper;
 * intents for other packages go to Robolectric's ContextImpl shadow. The static maps of running
 * services and bound connections outlive a test, so reset() must be called between tests.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContext extends ShadowContextImpl {

    static {
        // Android's platform security providers ("BC", AndroidCAStore) for every run
        HostSecurity.install();
    }

    /** A running service of the app. */
    static final class Running {
        final Service service;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Set<ServiceConnection> connections = new HashSet<>();
        boolean started;
        int lastStartId;

        Running(Service service) {
            this.service = service;
        }
    }

    static final Map<ComponentName, Running> running = new LinkedHashMap<>();
    private static final Map<ServiceConnection, ComponentName> bound = new HashMap<>();
    private static int startIds;

    /** Forgets the previous test's services (Robolectric keeps static state per sandbox). */
    public static synchronized void reset() {
        running.clear();
        bound.clear();
    }

    private static ComponentName appService(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null
                || !RuntimeEnvironment.getApplication().getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static Running obtain(ComponentName component, Intent intent) {
        Running r = running.get(component);
        if (r == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                var controller = Robolectric.buildService(type, intent);
                r = new Running(controller.get());
                // kept before create(), which idles the main looper: a start or bind queued
                // behind this one finds the same instance
                running.put(component, r);
                controller.create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return r;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName component = appService(service);
        if (component == null) {
            return super.startService(service);
        }
        super.startService(service);
        Intent copy = new Intent(service);
        post(() -> {
            Running r = obtain(component, copy);
            r.started = true;
            // Start ids here count across all services, while Android numbers each service's
            // starts on their own.
            r.lastStartId = ++startIds;
            r.service.onStartCommand(copy, 0, r.lastStartId);
        });
        return component;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return bindService(service, flags, HostContext::post, conn);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, int flags, Executor executor, ServiceConnection conn) {
        ComponentName component = appService(service);
        if (component == null) {
            return super.bindService(service, flags, executor, conn);
        }
        Intent copy = new Intent(service);
        synchronized (HostContext.class) {
            bound.put(conn, component);
        }
        // The service is created and bound whatever the flags, unlike Android, where a bind
        // without BIND_AUTO_CREATE does not create a service that is not running.
        post(() -> {
            Running r = obtain(component, copy);
            IBinder binder = r.binders.computeIfAbsent(new Intent.FilterComparison(copy), k -> r.service.onBind(copy));
            r.connections.add(conn);
            executor.execute(() -> conn.onServiceConnected(component, binder));
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        ComponentName component;
        synchronized (HostContext.class) {
            component = bound.remove(conn);
        }
        if (component == null) {
            super.unbindService(conn);
            return;
        }
        post(() -> {
            Running r = running.get(component);
            if (r != null && r.connections.remove(conn)) {
                stopIfUnused(component, r);
            }
        });
    }

    @Implementation
    protected boolean stopService(Intent service) {
        ComponentName component = appService(service);
        if (component == null) {
            return false;
        }
        post(() -> {
            Running r = running.get(component);
            if (r != null) {
                r.started = false;
                stopIfUnused(component, r);
            }
        });
        return running.containsKey(component);
    }

    static void stopIfUnused(ComponentName component, Running r) {
        if (!r.started && r.connections.isEmpty() && running.remove(component) != null) {
            if (!r.binders.isEmpty()) {
                r.service.onUnbind(new Intent().setComponent(component));
            }
            r.service.onDestroy();
        }
    }
}

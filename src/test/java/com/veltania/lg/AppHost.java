package com.veltania.lg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part when the app runs under Robolectric, and no more: runs the services the app
 * starts, hands the binders of its services to bindService, idles the main looper (its clock
 * kept in step with real time) and starts the app's activities that the app asks for.
 */
public final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;

    /**
     * Every service in the manifest is created up front, so its binder is ready before the app
     * binds.
     */
    public AppHost() throws Exception {
        for (ServiceInfo si : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services)
            service(new Intent().setClassName(app, si.name));
    }

    private ServiceController<? extends Service> service(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> sc = services.get(name);
        if (sc == null) {
            // Created once per class and then reused, as the system keeps one instance of a
            // service.
            sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            // Only a non-null binder is registered for bindService, and only such services are
            // marked bound.
            IBinder binder = sc.get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
                bound.add(name);
            }
            services.put(name, sc);
        }
        return sc;
    }

    /**
     * Starts an activity as the system does: one that finishes in onCreate goes no further.
     */
    public Activity start(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        // An activity that finishes in onCreate skips start, resume and becoming visible.
        if (!c.get().isFinishing())
            c.start().postCreate(null).resume().visible();
        return c.get();
    }

    /**
     * Runs the app until done holds for the activity started last (at most a minute) and
     * returns that activity; current is the one to begin with.
     */
    public Activity run(Activity current, Predicate<Activity> done) throws Exception {
        // 60000 ms is one minute. On timeout the last activity is returned even if done is false,
        // so callers must check done themselves.
        long end = System.currentTimeMillis() + 60000;
        while (!done.test(current) && System.currentTimeMillis() < end) {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists bindService's plain intents too; they start nothing.
                if (bound.contains(i.getComponent().getClassName()) && i.getExtras() == null)
                    continue;
                // Each start gets a new start id, as the system gives one.
                service(i).withIntent(i).startCommand(0, ++startId);
            }
            // Only explicit intents for this app's own activities are started; any others are
            // dropped.
            while ((i = shadowOf(app).getNextStartedActivity()) != null)
                if (i.getComponent() != null && app.getPackageName().equals(i.getComponent().getPackageName()))
                    current = start(i);
            // The looper clock and the thread both advance by 20 ms, so posted delays and real
            // time stay in step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return current;
    }
}

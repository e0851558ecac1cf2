/*
 * Supplies the system behaviour that the UI tests need and Robolectric lacks, and it is shared
 * through the static `current`. The constructor registers the instance and prepares media info,
 * storage and one outside app that accepts shared text. settle() and pass() alternate looper
 * idling with pump(), which opens queued activities, closes finishing ones and destroys services
 * that have stopped and are no longer bound. ContextShadow catches start, stop, bind and unbind
 * calls for the app's own services and posts the lifecycle calls to the main looper, so they run
 * on the next settle. ActivityShadow changes how managed dialogs are shown and removed.
 */
package com.ixronia.HumoodAlKhudher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The system's part that Robolectric leaves out: activities the app starts are shown on a stack
 * (finish returns to the one before); the app's manifest services are created once, get each
 * start intent and hand their binder to each bind; MediaPlayer gets media info for any source.
 * Use: {@code @Config(shadows = Host.ContextShadow.class)}, new Host(), settle() after actions.
 */
public final class Host {
    /**
     * The live Host that the shadows reach. The constructor sets it and the Resetter clears it.
     * While it is null, serviceName returns null and the shadows fall back to Robolectric's
     * default handling.
     */
    static Host current;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities from bottom to top; the last entry is the one shown.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Created services by class name, kept in creation order so pump checks them in that order.
     */
    public final Map<String, Service> services = new LinkedHashMap<>();
    /**
     * What the host could not carry out, such as intents for other apps or activity classes that
     * do not exist.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * First onBind result per service, reused for later binds. A stored null still counts as
     * present, so onBind is not called again.
     */
    private final Map<String, IBinder> binders = new HashMap<>();
    /**
     * Each live connection mapped to its service name. A service with any connection left is not
     * destroyed.
     */
    private final Map<ServiceConnection, String> connections = new LinkedHashMap<>();
    /**
     * Last start id per service. An entry means the service was started and not yet stopped
     * through stopService.
     */
    private final Map<String, Integer> startIds = new HashMap<>();
    /**
     * Service lifecycle calls are posted here, so they run on the next looper idle instead of
     * inside the caller.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public Host() {
        current = this;
        // Every media source reports 180000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // One other app, which takes shared text
        ComponentName notes = new ComponentName("host.notes", "host.notes.Notes");
        // Adds an activity of another package with a label and a SEND text/plain filter, so share
        // intents resolve to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes).nonLocalizedLabel = "Notes";
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, filter);
    }

    /** Starts the stand-in web host the tracks name (port 8089) once; a port already taken means one serves. */
    public static void startStub() throws Exception {
        // StubHost lives in the default package, which code in a named package cannot refer to by
        // name, so it is reached by reflection.
        Class.forName("StubHost").getMethod("start", java.io.File.class).invoke(null, new java.io.File("stubs/www"));
    }

    public Activity top() {
        // Returns null when no activity is open.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and the host's part until nothing more happens. */
    public void settle() {
        // Loops because opening, closing or destroying in pump can post more work that needs
        // another idle.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (pump());
    }

    /** Lets time pass: real sleep for background threads, the same time on the main looper. */
    public void pass(long millis) throws InterruptedException {
        // Moves time in 50 ms slices, both real and looper time, settling after each slice. For
        // example, pass(120) runs slices of 50, 50 and 20.
        for (long left = millis; left > 0; left -= 50) {
            Thread.sleep(Math.min(50, left));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
            settle();
        }
    }

    /** Handles the activities started or finished and the services stopped since the last call. */
    public boolean pump() {
        boolean changed = false;
        // Opens every activity started since the last call, in the order it was started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; changed = true) {
            open(intent);
        }
        // Walks from the top down, so removing index i does not shift entries not yet visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                close(i);
                changed = true;
            }
        }
        // Iterates over a copy because destroy removes entries, and a service's onDestroy may
        // remove others.
        for (String name : new ArrayList<>(services.keySet())) {
            if (!services.containsKey(name)) {
                continue; // destroyed by another's onDestroy
            }
            ShadowService shadow = shadowOf(services.get(name));
            // Takes the larger of the stopSelf and stopSelfResult ids; 0 or below means a plain
            // stopSelf with no id.
            int id = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
            // Destroys a service only when its stop id is absent or matches the latest start id,
            // and nothing is bound to it. Started twice (ids 1 and 2), stopSelf(1) keeps it alive
            // and stopSelf(2) ends it.
            if (shadow.isStoppedBySelf() && (id <= 0 || Integer.valueOf(id).equals(startIds.get(name))) && !connections.containsValue(name)) {
                destroy(name);
                changed = true;
            }
        }
        return changed;
    }

    public void open(Intent intent) {
        ComponentName component = intent.getComponent();
        // Implicit intents and intents for other packages are only recorded, with their extras.
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            android.os.Bundle extras = intent.getExtras();
            events.add("intent for another app: " + intent + (extras == null || extras.isEmpty() ? "" : " " + extras));
            return;
        }
        String name = component.getClassName();
        // With CLEAR_TOP, looks down the stack for an instance of the named class and finishes and
        // closes everything above it. With SINGLE_TOP as well, that instance is paused, given the
        // intent and resumed; without it the instance is left as it is.
        for (int i = stack.size() - 1; i >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--) {
            if (stack.get(i).get().getClass().getName().equals(name)) {
                while (stack.size() > i + 1) {
                    stack.get(i + 1).get().finish();
                    close(i + 1);
                }
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    stack.get(i).pause().newIntent(intent).resume();
                }
                return;
            }
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            events.add("no activity class " + name);
            return;
        }
        // Follows the system order: the old top pauses, the new activity is created through
        // resume, then the old top stops.
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        controller.setup();
        if (previous != null) {
            previous.stop();
        }
    }

    /**
     * Closing the top pauses it, restarts and resumes the one below, then stops it. Closing one
     * lower down only destroys it.
     */
    private void close(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        if (index == stack.size()) {
            controller.pause();
            if (!stack.isEmpty()) {
                stack.get(index - 1).restart().resume();
            }
            controller.stop();
        }
        controller.destroy();
    }

    /** The class of the app's service that the intent names, or null (the default shadow handles it). */
    private static String serviceName(Intent intent) {
        // Resolves through the package manager and handles only services declared by the app's own
        // package.
        ResolveInfo info = current == null ? null : current.app.getPackageManager().resolveService(intent, 0);
        return info == null || !info.serviceInfo.packageName.equals(current.app.getPackageName()) ? null : info.serviceInfo.name;
    }

    /**
     * Builds the service once and calls onCreate directly; later calls return the same instance. A
     * missing class becomes IllegalStateException.
     */
    private Service create(String name, Intent intent) {
        if (!services.containsKey(name)) {
            try {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).get());
                services.get(name).onCreate();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return services.get(name);
    }

    /**
     * Drops the binder and start id before onDestroy, so a later start or bind creates a fresh
     * instance that is bound anew.
     */
    private void destroy(String name) {
        binders.remove(name);
        startIds.remove(name);
        services.remove(name).onDestroy();
    }

    /** The system's side of Context.startService/bindService/stopService for the app's services. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ContextShadow extends ShadowContextImpl {
        @Resetter
        public static void forget() {
            current = null;
        }

        @Override
        @Implementation
        protected ComponentName startService(Intent intent) {
            final Host host = current;
            final String name = serviceName(intent);
            if (name == null) {
                return super.startService(intent);
            }
            // The intent is copied because the start runs later on the main looper and must see
            // the intent as it was at call time.
            final Intent copy = new Intent(intent);
            host.main.post(() -> {
                Service service = host.create(name, copy);
                // Counts start ids per service: the first start gets 1, the next 2, and so on.
                service.onStartCommand(copy, 0, host.startIds.merge(name, 1, Integer::sum));
            });
            // Returns the component at once, before the service has run.
            return new ComponentName(host.app, name);
        }

        @Override
        @Implementation
        protected boolean stopService(Intent intent) {
            final Host host = current;
            final String name = serviceName(intent);
            if (name == null) {
                return super.stopService(intent);
            }
            // The stop clears the start id on the looper and destroys the service unless a
            // connection holds it. The return value reports whether the service existed at call
            // time.
            host.main.post(() -> {
                host.startIds.remove(name);
                if (host.services.containsKey(name) && !host.connections.containsValue(name)) {
                    host.destroy(name);
                }
            });
            return host.services.containsKey(name);
        }

        @Override
        @Implementation
        protected boolean bindService(Intent intent, final ServiceConnection connection, int flags) {
            final Host host = current;
            final String name = serviceName(intent);
            if (name == null) {
                return super.bindService(intent, connection, flags);
            }
            final Intent copy = new Intent(intent);
            // The connection is recorded at once, so an unbind before the posted work runs is
            // caught by the check below, and the connection is never told it connected.
            host.connections.put(connection, name);
            host.main.post(() -> {
                if (!name.equals(host.connections.get(connection))) {
                    return;
                }
                Service service = host.create(name, copy);
                // onBind runs once per service lifetime; later binds reuse the stored result.
                if (!host.binders.containsKey(name)) {
                    host.binders.put(name, service.onBind(copy));
                }
                IBinder binder = host.binders.get(name);
                ComponentName component = new ComponentName(host.app, name);
                // A null binder is reported through onNullBinding instead of onServiceConnected.
                if (binder == null) {
                    connection.onNullBinding(component);
                } else {
                    connection.onServiceConnected(component, binder);
                }
            });
            return true;
        }

        @Override
        @Implementation
        protected void unbindService(ServiceConnection connection) {
            Host host = current;
            // A connection the host never recorded goes to the default implementation.
            String name = host == null ? null : host.connections.remove(connection);
            if (name == null) {
                super.unbindService(connection);
            } else if (host.services.containsKey(name) && !host.connections.containsValue(name)) {
                host.services.get(name).onUnbind(new Intent().setClassName(host.app, name));
                if (!host.startIds.containsKey(name)) {
                    host.destroy(name);
                }
            }
        }
    }

    /**
     * Managed dialogs as the system keeps them: onPrepareDialog runs on every showDialog, and
     * removeDialog dismisses a dialog still showing.
     */
    @Implements(Activity.class)
    public static class ActivityShadow extends ShadowActivity {
        @Override
        @Implementation
        protected boolean showDialog(int id, android.os.Bundle args) {
            // If the dialog was created before, onPrepareDialog is invoked by reflection before
            // each show; a first showDialog goes to the default path.
            android.app.Dialog dialog = getDialogById(id);
            if (dialog != null) {
                try {
                    java.lang.reflect.Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class,
                            android.app.Dialog.class, android.os.Bundle.class);
                    prepare.setAccessible(true);
                    prepare.invoke(realActivity, id, dialog, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                dialog.show();
                return true;
            }
            return super.showDialog(id, args);
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            // dismissDialog throws IllegalArgumentException for a dialog not showing, so removal
            // works either way.
            try {
                dismissDialog(id);
            } catch (IllegalArgumentException e) {
                // Not shown
            }
            super.removeDialog(id);
        }
    }
}

/*
 * Plays the operating system's part under Robolectric so tests can drive the app as they would on
 * a device. boot resets process-wide state, starts StandInServer and creates the two bound
 * services. Tests then launch screens from the manifest's launcher entries and call settle, until
 * or advance, which deliver recorded start requests to services, run the main looper and destroy
 * services that stopped themselves. Services live in one map keyed by class name, which binding,
 * starts and shutdown all share. Only one Phone is current at a time: booting another shuts the
 * previous one down.
 */
package com.bradator.jordansandhupunjabisongs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.bradator.jordansandhupunjabisongs.stubs.StandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the system's part for the app under Robolectric, as a phone would: the stand-in server
 * runs, the launcher's entries are resolved from the manifest, services are created, bound and
 * handed every start request, and the media player knows each source's length. Nothing here
 * does the app's own work.
 */
final class Phone {
    /** The length the media framework reports for a file; a live stream runs for ten minutes. */
    static final int TRACK_MILLIS = 3000;
    static final int STREAM_MILLIS = 600000;

    /**
     * The application Robolectric set up for the test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Live service controllers by class name; a service is removed from the map once it ends.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One start id counter for all services, so ids only grow within the process.
     */
    private int startId;
    /**
     * The id of each service's latest start, used to match stopSelf(startId).
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * The phone booted last, whose services the next boot ends.
     */
    private static Phone running;

    static Phone boot() throws java.io.IOException {
        // Each boot is a new process: the services of the one before end first.
        if (running != null)
            running.shutdown();
        StandInServer.start(StandInServer.DEFAULT_PORT);
        // A new boot is a new process: its own local broadcast manager, without earlier receivers.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every MediaPlayer source gets its length and its readiness from mediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(Phone::mediaInfo);
        Phone phone = new Phone();
        // Services that screens bind to are there before the first bind, as BIND_AUTO_CREATE makes them.
        phone.bindable(AudioCacheService.class);
        // A bind with any of these actions reaches the same AudioService binder as a plain bind.
        phone.bindable(AudioService.class, "START", "PLAY", "PAUSE", "STOP", "NEXT", "PREVIOUS");
        running = phone;
        return phone;
    }

    /**
     * What the device's media framework finds at a source: a source on the network that doesn't
     * answer fails as soon as it plays.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource"); // DataSource has no toString
        // Only a source whose name ends with /stream counts as the live stream.
        boolean stream = name.endsWith("/stream");
        // The second argument delays preparation by 10 ms.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(stream ? STREAM_MILLIS : TRACK_MILLIS, 10);
        // Events fire only at offsets past the start (0 never does), hence 1 ms in.
        if (name.startsWith("http") && !answers(name))
            info.scheduleErrorAtOffset(1, 1, -1004);
        return info;
    }

    /**
     * Asks the server for headers only and waits at most two seconds to connect; any status other
     * than 200, or any exception, counts as no answer.
     */
    private static boolean answers(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        // These services are created now and stay until shutdown, since endStoppedServices never
        // ends a bound service.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        ComponentName name = new ComponentName(app, type);
        // onBind is called once, and its binder is handed to every bind of the service.
        IBinder binder = controller.get().onBind(new Intent(app, type));
        ShadowApplication shadow = shadowOf(app);
        // Robolectric matches binds by intent, so each intent the app binds with must be
        // registered.
        shadow.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name, binder);
        for (String action : actions)
            shadow.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.bradator.jordansandhupunjabisongs.audio.action." + action, null, app, type), name, binder);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // null when the service was never created or has ended.
        return controller == null ? null : (T) controller.get();
    }

    /** The activities the launcher lists, as the manifest declares them. */
    List<ResolveInfo> launcherEntries() {
        // Limited to this package, so only the app's own launcher activities are listed.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return app.getPackageManager().queryIntentActivities(intent, 0);
    }

    /** Taps the launcher entry of the given screen and lets it settle. */
    <T extends Activity> ActivityController<T> launch(Class<T> type) {
        // Only a screen that the manifest lists for the launcher can be launched this way.
        for (ResolveInfo entry : launcherEntries()) {
            if (entry.activityInfo.name.equals(type.getName())) {
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(entry.activityInfo.packageName, entry.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // setup takes the screen through create, start and resume; settle then delivers
                // whatever those steps started.
                ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
                settle();
                return controller;
            }
        }
        throw new AssertionError("no launcher entry for " + type.getName());
    }

    /**
     * Hands each recorded start request to its service (created on the first one), ends the
     * services that stopped themselves and runs the main thread, until nothing is left to do.
     */
    void settle() {
        // Three rounds in a row with nothing delivered or stopped, 30 ms apart, count as settled,
        // so work posted from other threads in between still gets handled; any busy round starts
        // the count over.
        for (int quietRounds = 0; quietRounds < 3; ) {
            boolean busy = deliverStarts();
            // The main looper runs between delivery and the stop check, so handlers posted by a
            // start run first.
            shadowOf(Looper.getMainLooper()).idle();
            busy |= endStoppedServices();
            if (busy)
                quietRounds = 0;
            else {
                quietRounds++;
                sleep(30);
            }
        }
    }

    /** Settles until the condition holds, for work that runs on other threads or on the server. */
    boolean until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            settle();
            if (condition.getAsBoolean())
                return true;
            sleep(50);
        }
        // One last check after the deadline, so a condition that became true during the final
        // settle still passes.
        return condition.getAsBoolean();
    }

    /** Lets the given time pass on the phone's clock, with what falls due in it. */
    void advance(long millis) {
        // Time passes in steps of at most 100 ms, with a settle after each: 250 ms runs as 100,
        // 100 and 50.
        for (long step = 0; step < millis; step += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - step)));
            settle();
        }
    }

    /** The app's process ends: its services are destroyed. */
    void shutdown() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
    }

    private boolean deliverStarts() {
        boolean delivered = false;
        Intent intent;
        // Drains the queue of recorded start intents, oldest first.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String className = intent.getComponent().getClassName();
            // Robolectric records each bindService as a start too; the app binds with intents
            // that have no action or START, which a phone doesn't hand to onStartCommand. The
            // screens' START start of the cache service does nothing there, so it goes too.
            String action = intent.getAction();
            if (isBound(className) && (action == null || action.endsWith(".action.START")))
                continue;
            ServiceController<? extends Service> controller = controllerFor(className);
            // A new start voids an earlier stop request, as on a phone.
            ReflectionHelpers.setField(shadowOf(controller.get()), "selfStopped", false);
            ReflectionHelpers.setField(shadowOf(controller.get()), "stopSelfId", 0);
            // Each delivery takes the next id from the shared counter and records it as the
            // service's latest start.
            controller.withIntent(intent).startCommand(0, ++startId);
            lastStartIds.put(className, startId);
            delivered = true;
        }
        return delivered;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controllerFor(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    private boolean endStoppedServices() {
        List<String> stopped = new ArrayList<>();
        for (Map.Entry<String, ServiceController<? extends Service>> entry : services.entrySet()) {
            Service service = entry.getValue().get();
            // As on a phone, stopSelf(startId) ends the service only when startId is its latest start.
            int stopId = shadowOf(service).getStopSelfId();
            // A stop id still at 0 means stopSelf was called without an id, which ends the service
            // at once; bound services are never ended here.
            if (shadowOf(service).isStoppedBySelf() && (stopId == 0 || stopId == lastStartIds.get(entry.getKey()))
                    && !isBound(entry.getKey()))
                stopped.add(entry.getKey());
        }
        for (String className : stopped)
            services.remove(className).destroy();
        return !stopped.isEmpty();
    }

    private boolean isBound(String className) {
        // The two services that screens bind to; plain and START intents are not delivered to
        // them, and stopping themselves does not end them.
        return className.equals(AudioService.class.getName()) || className.equals(AudioCacheService.class.getName());
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A screen's managed dialogs as the platform keeps them: prepared each time they are shown,
     * saved and restored with the screen. (Robolectric's own shadow prepares them only once and
     * leaves them out of the saved state.) robolectric.properties puts it in every test.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // reflector with @Direct calls Activity's own method and skips the shadow, so the
            // platform's dialog bookkeeping runs.
            return reflector(PlatformDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(PlatformDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(PlatformDialogs.class, realActivity).removeDialog(id);
        }
    }

    /**
     * Direct calls into Activity's real dialog methods, for use by ManagedDialogs.
     */
    @ForType(Activity.class)
    interface PlatformDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}

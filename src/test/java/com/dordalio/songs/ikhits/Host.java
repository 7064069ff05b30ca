package com.dordalio.songs.ikhits;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of Android that Robolectric only records: it creates each service the app starts or
 * binds once, hands it its start intents and bind requests, and runs the main looper. It also
 * starts the stand-in server of stubs/ on the port the track arrays name, unless one runs there.
 */
final class Host
{
    static final int PORT = 8765;
    static final int TRACK_MILLIS = 3000;
    static final String STREAM = "http://localhost:" + PORT + "/stream";
    private static StandInServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int nextStartId = 1;
    /** The tests wait for a running download after each action; the start lets it go on, as a device does. */
    boolean waitForDownloads = true;

    Host()
    {
        // The sandbox keeps static state from one test to the next: the app's, and the local
        // broadcast manager with the receivers of earlier tests' services.
        Audio535940_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        startStandInServer();
        // The device's shared storage is mounted, as on most devices.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A device's player reports no duration (-1) for the live stream and plays it on; each
        // file lasts TRACK_MILLIS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(STREAM))
                ? liveStream() : new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(AudioService.class, "com.dordalio.songs.ikhits.audio.action.START");
        bindable(AudioService.class, "com.dordalio.songs.ikhits.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.dordalio.songs.ikhits.AudioCache.action.START");
    }

    /** Media info with no duration whose completion lies past any run (Integer.MAX_VALUE ms). */
    private static ShadowMediaPlayer.MediaInfo liveStream()
    {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
        info.duration = -1;
        return info;
    }

    private void bindable(Class<? extends Service> serviceClass, String action)
    {
        ComponentName component = new ComponentName(app, serviceClass);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, serviceClass), component,
                service(serviceClass.getName()).onBind(null));
    }

    private static void startStandInServer()
    {
        startStandInServer(0);
    }

    /** Starts the server, its files sent at most bytesPerSecond fast (0: no limit). */
    private static synchronized void startStandInServer(int bytesPerSecond)
    {
        if (server != null) return;
        try {
            StandInServer standIn = new StandInServer(new File("stubs/files"), 32, 128, bytesPerSecond);
            standIn.start(PORT);
            server = standIn;
        } catch (BindException e) {
            // The start command's server already runs there.
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app as its launcher does and lets it settle. */
    ActivityController<Audio535940> launch(Intent intent)
    {
        // Unless the playlist manager is busy already, the list comes from the manager's worker.
        boolean listComing = !Audio535940_PlaylistManager.isLoadingOrExpanding(app);
        ActivityController<Audio535940> controller = Robolectric.buildActivity(Audio535940.class, intent).setup();
        if (listComing) {
            RecyclerView recycler = controller.get().findViewById(R.id.recycler);
            runUntil("the playlist", () -> (recycler.getAdapter() != null) && (recycler.getAdapter().getItemCount() > 0));
        }
        settle();
        return controller;
    }

    Audio535940 launch()
    {
        return launch(null).get();
    }

    private static synchronized void stopStandInServer()
    {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs body while the server sends its files at most bytesPerSecond fast, or with no server
     * for -1; the plain server runs again afterwards.
     */
    static void withServer(int bytesPerSecond, Runnable body)
    {
        stopStandInServer();
        if (bytesPerSecond >= 0) startStandInServer(bytesPerSecond);
        try {
            body.run();
        } finally {
            stopStandInServer();
            startStandInServer();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className)
    {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /** One round: the main looper's due work, then every recorded start intent. */
    boolean step()
    {
        shadowOf(Looper.getMainLooper()).idle();
        boolean worked = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Service service = service(intent.getComponent().getClassName());
            int startId = nextStartId++;
            lastStartIds.put(service, startId);
            service.onStartCommand(intent, 0, startId);
            worked = true;
        }
        for (Map.Entry<String, Service> entry : new HashMap<>(services).entrySet()) {
            Service service = entry.getValue();
            ShadowService shadow = shadowOf(service);
            Integer last = lastStartIds.get(service);
            // A started service is destroyed once it has stopped itself after its latest start.
            boolean done = (last != null) && (shadow.getStopSelfId() == last);
            if (done && !(service instanceof AudioService) && !(service instanceof AudioCacheService)) {
                services.remove(entry.getKey());
                lastStartIds.remove(service);
                service.onDestroy();
                worked = true;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return worked;
    }

    /** Long-presses a row and picks an entry of the context menu it builds. */
    static void pickFromContextMenu(Audio535940 activity, int row, String entry)
    {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (entry.equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("No " + entry + " entry for row " + row);
    }

    /** Runs until condition holds; fails after ten seconds. */
    void runUntil(String what, BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            if (!step()) sleep(10);
        }
    }

    /** Runs until every started worker service (but a download the start lets go on) has finished and nothing happened for a while. */
    void settle()
    {
        long deadline = System.currentTimeMillis() + 15000;
        long quietSince = System.currentTimeMillis();
        while ((System.currentTimeMillis() - quietSince < 400) || workersBusy()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Still working: " + services.keySet());
            }
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else {
                sleep(10);
            }
        }
    }

    private boolean workersBusy()
    {
        for (Service service : services.values()) {
            if (!(service instanceof AudioService) && !(service instanceof AudioCacheService)
                    && (waitForDownloads || !(service instanceof FileDownloader))) return true;
        }
        return false;
    }

    /** Lets time pass on the main looper, as a playing track would. */
    void advance(Duration duration)
    {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    static void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

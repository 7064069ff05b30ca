/*
 * Robolectric tests of the audio cache, driven through a Host helper that launches the activity,
 * hands out running services, advances time and runs the main looper until a condition holds. They
 * cover how saved cache maps are loaded and merged at start, downloads with progress, cancelling
 * and deleting from the list's context menu, and playing cached copies. They also cover the
 * service's own intent actions, failure without a network or with an HTML answer, and eviction
 * when an AudioCacheMap passes its capacity. A local receiver records each cache broadcast by the
 * last segment of its action.
 */
package com.dordalio.songs.ikhits;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class CacheTest
{
    /**
     * The remote track's URI; the tests reach it as row 2 of the list.
     */
    private static final String REMOTE = "http://localhost:8765/files/remote_tone.wav";
    private static final String PREFIX = "com.dordalio.songs.ikhits";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    private AudioCacheService cacheService;

    @Before
    public void setUp()
    {
        host = new Host();
        cacheService = host.service(AudioCacheService.class.getName());
        // The receiver keeps only the text after the last dot, so ".AudioCache.broadcast.DELETED"
        // is stored as "DELETED".
        IntentFilter filter = new IntentFilter(PREFIX + ".AudioCache.broadcast.DELETED");
        filter.addAction(PREFIX + ".AudioCache.broadcast.DOWNLOADED");
        filter.addAction(PREFIX + ".AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /**
     * Builds a map with the service's capacity and no deletion listener, listing each key as
     * cached and DOWNLOADED under its derived file name. No files are created, so the entries can
     * point at files that do not exist.
     */
    private static AudioCacheMap map(String... keys)
    {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        for (String key : keys) {
            map.setFileName(key, AudioItem.fileNameOf(key));
            map.setCached(key, true);
            map.setItemState(key, CacheItem.Status.DOWNLOADED);
        }
        return map;
    }

    private void waitForState(String uri, CacheItem.Status state)
    {
        // The label names what is awaited, for example the URI followed by DOWNLOADED.
        host.runUntil(uri + " " + state, () -> cacheService.getItem(uri).state == state);
    }

    @Test
    public void onStartTheSharedMapLoadsAndTheActivityMapMergesOnce() throws Exception
    {
        // Two saved maps are written: the shared one and the activity's own, each holding a
        // different tone.
        AudioCacheSaver.write(context, "audio_cache.dat", map("http://localhost:8765/files/tone_c.wav"));
        AudioCacheSaver.write(context, "Audio535940_cache.dat", map("http://localhost:8765/files/tone_d.wav"));
        host.launch();
        // Waiting for the activity map's tone shows that the merge ran. Afterwards the shared map
        // is current, and the activity's file is deleted and recorded as not found, so a later
        // start has nothing to merge again.
        host.runUntil("the merge", () -> cacheService.containsItem("http://localhost:8765/files/tone_d.wav"));
        assertTrue(cacheService.containsItem("http://localhost:8765/files/tone_c.wav"));
        assertEquals("audio_cache.dat", cacheService.currentKey);
        assertFalse(context.getFileStreamPath("Audio535940_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(context, "Audio535940_cache.dat"));
    }

    @Test
    public void cacheDownloadsTheFileWithProgressAndSavesTheMap() throws Exception
    {
        Audio535940 activity = host.launch();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download runs inside Host.withServer, and the waits below poll until the
        // notification shows progress above zero and the item reaches DOWNLOADED.
        Host.withServer(100000, () -> {
            Host.pickFromContextMenu(activity, 2, "Cache");
            host.runUntil("the progress", () -> {
                Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                return (progress != null) && (progress.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
            });
            waitForState(REMOTE, CacheItem.Status.DOWNLOADED);
            host.settle();
        });
        File file = new File(cacheService.getItemPath(REMOTE));
        // The exact length checks that the whole file was written, and the path shows it sits on
        // external storage.
        assertEquals(132344, file.length());
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertTrue(cacheService.isCached(REMOTE));
        // Reading the saved map back shows that the finished download was also written to
        // audio_cache.dat.
        assertTrue(AudioCacheLoader.read(context, "audio_cache.dat").isCached(REMOTE));
        // A request for the cached file starts nothing and leaves the service out of the foreground.
        assertTrue(cacheService.enqueueDownload(REMOTE));
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void playAndCachePlaysTheCachedCopy()
    {
        Audio535940 activity = host.launch();
        AudioService player = host.service(AudioService.class.getName());
        Host.pickFromContextMenu(activity, 2, "Play and cache");
        host.runUntil("the cached copy playing", player::isPlaying);
        // isStreaming being false means the player is on the local copy rather than the URL.
        assertFalse(player.isStreaming());
        assertEquals("Remote Tone", player.getNowPlayingText());
        assertTrue(cacheService.isCached(REMOTE));
    }

    @Test
    public void playAndCacheLoadsTheSavedListWhenThePlayerHoldsAnother()
    {
        Audio535940 activity = host.launch();
        AudioService player = host.service(AudioService.class.getName());
        Host.pickFromContextMenu(activity, 2, "Play and cache");
        // Another playlist is swapped in before the cached copy plays; the test then expects the
        // saved list, with the id checked below, to be loaded back.
        player.setPlaylist(new Playlist.Builder("other", "Other").build());
        host.runUntil("the saved list playing", player::isPlaying);
        assertEquals("Audio535940/playlist_0", player.getPlaylist().id);
        assertEquals("Remote Tone", player.getNowPlayingText());
        assertFalse(player.isStreaming());

        // With no saved file the manager expands the list anew, and the expanded list plays.
        host.settle();
        context.deleteFile("Audio535940_playlist.json");
        player.setPlaylist(new Playlist.Builder("other", "Other").build());
        // Row 4 is expected to expand to a list that starts with Tone C.
        Host.pickFromContextMenu(activity, 4, "Play and cache");
        host.runUntil("the expanded list playing", () -> "Tone C".equals(player.getNowPlayingText()) && player.isPlaying());
        assertEquals("Audio535940/playlist_0", player.getPlaylist().id);
    }

    @Test
    public void cancelCachingStopsTheDownload()
    {
        Audio535940 activity = host.launch();
        Host.withServer(20000, () -> {
            Host.pickFromContextMenu(activity, 2, "Cache");
            // Cancelling only after DOWNLOADING is reached tests a download in progress; the
            // asserts afterwards show that neither the cached flag nor any partial file remains.
            waitForState(REMOTE, CacheItem.Status.DOWNLOADING);
            Host.pickFromContextMenu(activity, 2, "Cancel caching");
            waitForState(REMOTE, CacheItem.Status.CANCELLED);
        });
        assertFalse(cacheService.isCached(REMOTE));
        assertFalse(new File(cacheService.getItemPath(REMOTE)).exists());
    }

    @Test
    public void deleteCachedRemovesTheFile()
    {
        Audio535940 activity = host.launch();
        Host.pickFromContextMenu(activity, 2, "Cache");
        waitForState(REMOTE, CacheItem.Status.DOWNLOADED);
        File file = new File(cacheService.getItemPath(REMOTE));
        Host.pickFromContextMenu(activity, 2, "Delete cached");
        // Deletion is confirmed by its DELETED broadcast before the file is checked.
        host.runUntil("the deletion", () -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cacheService.isCached(REMOTE));
    }

    @Test
    public void playerEntriesActOnTheTrack()
    {
        Audio535940 activity = host.launch();
        AudioService player = host.service(AudioService.class.getName());
        Host.pickFromContextMenu(activity, 1, "Play");
        host.settle();
        assertTrue(player.isPlaying());
        // After 1.5 seconds of play, a position under one second shows that Restart went back to
        // the start.
        host.advance(Duration.ofMillis(1500));
        Host.pickFromContextMenu(activity, 1, "Restart");
        host.settle();
        assertTrue(player.getCurrentPosition() < 1000);
        Host.pickFromContextMenu(activity, 1, "Pause");
        host.settle();
        assertTrue(player.isPaused());
        Host.pickFromContextMenu(activity, 1, "Stop");
        host.settle();
        assertTrue(player.isStopped());
    }

    @Test
    public void syncMarksMissingFilesAndThePlayingTrack() throws Exception
    {
        // The map lists the remote file as cached, but its file is gone.
        AudioCacheSaver.write(context, "audio_cache.dat", map(REMOTE));
        // This launch form returns the controller, so the test can take the activity through a
        // restart.
        ActivityController<Audio535940> controller = host.launch(null);
        // The first start's sync keeps the entry but clears its cached flag, since its file is
        // missing.
        host.runUntil("the sync of a first start", () -> cacheService.containsItem(REMOTE) && !cacheService.isCached(REMOTE));
        controller.get().onItemClicked(2);
        host.settle();
        // Stopping and restarting triggers a later sync, which is expected to mark the track
        // clicked on row 2 as STREAMING.
        controller.pause().stop().restart().start().resume();
        host.runUntil("the sync of a later start", () -> cacheService.getItem(REMOTE).state == CacheItem.Status.STREAMING);
        // This last pick only has to run without failing.
        Host.pickFromContextMenu(controller.get(), 2, "Cache");
        host.settle();
    }

    @Test
    public void theServiceOwnIntents() throws Exception
    {
        host.settle();
        // START comes first; DOWNLOAD then takes the URI from the FROM_URI extra.
        context.startService(new Intent(PREFIX + ".AudioCache.action.START", null, context, AudioCacheService.class));
        Intent download = new Intent(PREFIX + ".AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
        download.putExtra(PREFIX + ".extra.FROM_URI", REMOTE);
        context.startService(download);
        waitForState(REMOTE, CacheItem.Status.DOWNLOADED);
        host.settle();

        Intent save = new Intent(PREFIX + ".AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class);
        save.putExtra(PREFIX + ".extra.FILENAME", "saved.dat");
        // With ONLY_IF_CHANGED set and nothing changed since the first save, the second save
        // writes nothing, so the deleted file stays gone.
        save.putExtra(PREFIX + ".extra.ONLY_IF_CHANGED", true);
        context.startService(save);
        host.settle();
        assertTrue(AudioCacheLoader.read(context, "saved.dat").isCached(REMOTE));
        context.deleteFile("saved.dat");
        context.startService(save);
        host.settle();
        assertFalse(context.getFileStreamPath("saved.dat").exists());

        AudioCacheSaver.write(context, "other.dat", map("http://localhost:8765/files/tone_d.wav"));
        Intent load = new Intent(PREFIX + ".AudioCache.action.LOAD_CACHE", null, context, AudioCacheService.class);
        load.putExtra(PREFIX + ".extra.FILENAME", "other.dat");
        context.startService(load);
        // findCache returns the map once it is loaded under that file name; that file name then
        // becomes the current key, and loading has ended.
        host.runUntil("the loaded map", () -> AudioCacheService.findCache("other.dat") != null);
        host.settle();
        assertEquals("other.dat", cacheService.currentKey);
        assertFalse(cacheService.isLoading());

        // The path is taken before the request so the file can be checked afterwards.
        File file = new File(cacheService.getItemPath(REMOTE));
        Intent delete = new Intent(PREFIX + ".AudioCache.action.DELETE", null, context, AudioCacheService.class);
        delete.putExtra(PREFIX + ".extra.FROM_URI", REMOTE);
        context.startService(delete);
        host.runUntil("the deletion", () -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
    }

    @Test
    public void anHtmlAnswerEndsInError()
    {
        String page = "http://localhost:8765/files/notice.html";
        // The page is accepted for download, yet an HTML answer ends in ERROR, with its broadcast
        // and no file kept.
        assertTrue(cacheService.enqueueDownload(page));
        waitForState(page, CacheItem.Status.ERROR);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(new File(cacheService.getItemPath(page)).exists());
    }

    @Test
    public void withoutNetworkNothingStarts()
    {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline: enqueueDownload refuses, no service start is
        // queued, no item is added and no foreground notification is shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cacheService.enqueueDownload(REMOTE));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertFalse(cacheService.containsItem(REMOTE));
        assertNull(shadowOf(cacheService).getLastForegroundNotification());
    }

    @Test
    public void aMapPastItsCapacityDropsItsOldestEntryAndFile() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // Capacity is 2, with a listener that records each evicted key and adds "deleted" when
        // removing its file succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? " deleted" : "")));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[]{"http://h/a.wav", "http://h/b.wav"}) {
            // Real files are created so that eviction has something to delete.
            map.setFileName(key, map.createFileName(key));
            assertTrue(new File(map.getPath(key)).createNewFile());
        }
        File oldest = new File(map.getPath("http://h/a.wav"));
        // A third key pushes the map past 2 and evicts the oldest, a, together with its file,
        // while b stays.
        map.setItemState("http://h/c.wav", CacheItem.Status.QUEUED);
        assertEquals(List.of("http://h/a.wav deleted"), deleted);
        assertFalse(map.contains("http://h/a.wav"));
        assertFalse(oldest.exists());
        assertTrue(map.contains("http://h/b.wav"));
    }
}

package com.dordalio.songs.ikhits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/// Service that downloads audio files into a cache and keeps a map of the cached items.
///
/// There can be one cache map per playlist file. Cache maps are saved and loaded by
/// separate services, and the service broadcasts the status of the cache items and of
/// the save and load operations locally.
public class AudioCacheService extends Service implements AudioCacheController {
    // Receives broadcasts from the file downloader.
    private FileDownloaderReceiver    downloaderReceiver;
    // Receives broadcasts from cache saver.
    private AudioCacheSaverReceiver   saverReceiver;
    // Receives broadcasts from cache loader.
    private AudioCacheLoaderReceiver  loaderReceiver;
    // Receives broadcasts from updater.
    private AudioCacheUpdaterReceiver updaterReceiver;

    /// The file name being handled by the saver service. Empty when there
    /// is no save operation in progress.
    private String savingFilename;
    /// The file name being handled by the loader service. Empty when there
    /// is no load operation in progress.
    private String loadingFilename;
    /// File name of a cache map to load once the running save operation has finished.
    private String queuedFilename = "";
    String currentKey = "";

    /// The time when the latest persistent data change occurred.
    private long     lastChangeTime;
    /// The time when the last persistent data change was saved.
    private long     lastSaveTime;
    // The map of multiple cache maps associated with different playlists.
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /// Downloads that are currently in progress.
    private Set<String> pendingUrls;

    /// Broadcast manager.
    LocalBroadcastManager broadcastManager;
    /**
     * Every AudioCacheMap created by this service gets this capacity.
     */
    static int getCacheCapacity(){return 1024;}

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Static map shared by all instances of this service in the process. An empty or null file
     * name is ignored; a null cache removes the entry.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            } // end of block

            final Map<String, AudioCacheMap> caches = AudioCacheService.cacheMaps;

            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    // ConcurrentHashMap accepts no null values, so a null cache means removal.
                    caches.remove(filename);
                }
            } // end of block
        } // end of block
    }

    /**
     * Returns null for an empty or unknown name, or before any map is registered.
     */
    public static AudioCacheMap findCache(final String filename) {
        AudioCacheMap cacheMap = null;

        if (filename != null && filename.length() > 0) {
            final Map<String, AudioCacheMap> caches = AudioCacheService.cacheMaps;

            if (caches != null) {
                cacheMap = caches.get(filename);
            } // end of block
        } // end of block

        return cacheMap;
    }

    /**
     * filename must be non-null. An empty name gives false.
     */
    static boolean wasNotFound(final Context context, final String filename) {
        boolean notFound = false;

        if (filename.length() > 0) {
            // The same file markNotFound writes to.
            final SharedPreferences settings = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);

            if (settings != null) {
                // Restore preferences from settings file.
                final String fnfTag = "notfound_" + filename;  // NON-NLS
                notFound = settings.getBoolean(fnfTag, false);
            } // end of block
        } // end of block

        return notFound;
    }

    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (settings != null) {
                // Remember in the settings file that the file was not found.
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    final String fnfTag = "notfound_" + filename;  // NON-NLS
                    editor.putBoolean(fnfTag, true);
                    // apply writes the file in the background; the value can be read from these
                    // preferences at once.
                    editor.apply();
                } // end of block
            } // end of block
        } // end of block
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final CharSequence name = getString(R.string.audio_manager_notification_channel);
            final int importance = NotificationManager.IMPORTANCE_LOW;
            // This channel id must match the one in getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        } // end of block

        // Recreated if cleared or left as AudioCacheMap.EMPTY, so the service always starts with a
        // usable map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteCallback);
        } // end of block

        // statusCallback is declared below cache, so it is attached here rather than in the field
        // initializer.
        cache.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dordalio.songs.ikhits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dordalio.songs.ikhits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dordalio.songs.ikhits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dordalio.songs.ikhits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dordalio.songs.ikhits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                // Register the file downloader receiver.
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            } // end of block
        } // end of block

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dordalio.songs.ikhits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dordalio.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dordalio.songs.ikhits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                // Register the cache saver receiver.
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Empty means no save in progress; the field is null until this point.
                savingFilename = "";
            } // end of block
        } // end of block

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dordalio.songs.ikhits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dordalio.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dordalio.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dordalio.songs.ikhits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                // Register the cache loader receiver.
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Empty means no load in progress; the field is null until this point.
                loadingFilename = "";
            } // end of block
        } // end of block

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dordalio.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dordalio.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dordalio.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                // Register the updater receiver.
                broadcastManager.registerReceiver(updaterReceiver, filter);
            } // end of block
        } // end of block
    }

    @Override
    public void onDestroy() {
        // Unregister the file downloader receiver.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        } // end of block

        // Unregister the cache saver receiver.
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so startSaving does not drop the final save
            // because this file was still marked as being saved.
            savingFilename = "";
        } // end of block

        // Unregister the cache loader receiver.
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        } // end of block

        // Unregister the cache updater receiver.
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        } // end of block

        // The receivers are already unregistered, so this instance never sees the outcome of this
        // save.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        } // end of block

        // If the map was registered, it stays in cacheMaps after this.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent and its action must be non-null; both are dereferenced here.
        final String action = intent.getAction();

        if (action.equals("com.dordalio.songs.ikhits.AudioCache.action.START")) {
            // Starting the service is all that is needed.
        } else if (action.equals("com.dordalio.songs.ikhits.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FILENAME");

            // An empty or missing FILENAME falls back to the active cache map's file.
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra("com.dordalio.songs.ikhits.extra.ONLY_IF_CHANGED", false);

            // Without ONLY_IF_CHANGED, the save is started even when nothing changed.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            } // end of block
        } else if (action.equals("com.dordalio.songs.ikhits.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }

            loadCache(filename);
        } else if (action.equals("com.dordalio.songs.ikhits.AudioCache.action.DOWNLOAD")) {

            final String fromUri = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dordalio.songs.ikhits.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dordalio.songs.ikhits.extra.AUTOPLAY", false);
            final PendingIntent postloadIntent = intent.getParcelableExtra("com.dordalio.songs.ikhits.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, postloadIntent);
        } else if (!action.equals("com.dordalio.songs.ikhits.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.dordalio.songs.ikhits.AudioCache.action.DELETE")) {
                final String fromUri = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FROM_URI");
                deleteItem(fromUri);
            } // end of block
        } // end of block

        // The system does not recreate the service after killing it unless start requests are
        // still pending.
        return START_NOT_STICKY;
    }

    /// Notify the user of the download in progress.
    private NotificationManager notificationManager;
    /// Download progress indicator.
    private NotificationCompat.Builder notificationBuilder;
    /// The number of downloads that are currently active.
    private int activeDownloads;

    private void showForegroundNotification(final Notification notification) {
        // Raises the count that the receivers lower when a tracked download ends. At zero, the
        // service saves if needed and leaves the foreground.
        activeDownloads++;
        // Same id as the progress notify in FileDownloaderReceiver, so progress updates replace
        // this notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentKey, cache);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once and reused for every download notification. With setOnlyAlertOnce,
            // progress updates do not alert again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)

                    .setShowWhen(false);
        } // end of block

        return notificationBuilder;
    }

    /**
     * False when nothing is pending or the URL is null.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * ArraySet keeps each URL once, so repeated tracking does not add duplicates.
     */
    private void trackDownload(final String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        } // end of block

        pendingUrls.add(fromUri);
    }

    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String key, final String path,
                                       final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            } // end of block
        }
    };
    /// The active cache map.
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteCallback);

    final void saveFile(final String filename) {
        startSaving(filename, cache);
    }

    private AudioCacheController.CacheStatusListener statusCallback = new AudioCacheController.CacheStatusListener() {
        /// Records the change time, broadcasts the new status of the item and passes it on
        /// to the status listener.
        ///
        /// @param value   The new status of the item.
        @Override
        public final void onStatusChanged(String key, CacheItem.Status value) {
            // Every status change marks the data as changed, so saveIfChanged saves it later.
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dordalio.songs.ikhits.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.STATUS", value.name());
            broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcastIntent);

            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, value);
            } // end of block
        }
    };

    final void broadcastCancelled(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dordalio.songs.ikhits.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /// Broadcasts that the specified cache map file has been loaded into memory.
    /// @param filename Name of the cache map file.
    final void broadcastLoaded(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dordalio.songs.ikhits.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /// Send the error broadcast.
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dordalio.songs.ikhits.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(final String filename, final String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dordalio.songs.ikhits.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dordalio.songs.ikhits.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(final String fromUri, final String toFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dordalio.songs.ikhits.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(final String fromUri, final String toFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dordalio.songs.ikhits.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void switchCache(final String filename, final boolean doMerge) {
        AudioCacheMap otherCache = AudioCacheService.findCache(filename);

        if (otherCache == null) {
            cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteCallback);
            cache.statusListener = statusCallback;
            // Registered before loading, so when the LOADED broadcast calls switchCache again for
            // currentKey, findCache returns this map and the reuse branch is taken.
            AudioCacheService.registerCache(filename, cache);

            // Load the cache map file with the given name into the new cache.
            loadCache(filename);
        } else {
            // Reuse an existing cache map.
            otherCache.deleteListener = deleteCallback;
            otherCache.statusListener = statusCallback;

            // Skipped when the other map already is the active one, so a map is never merged into
            // itself.
            if (doMerge && cache != null && otherCache != cache) {
                // Transfer the items of the active cache map to the other cache map.
                otherCache.merge(cache);
            } // end of block

            // Make the recently used cache map active.
            cache = otherCache;
        } // end of block

        // Set in both branches. It tags new downloads and is the fallback file name for SAVE_CACHE
        // and LOAD_CACHE.
        currentKey = filename;
    }

    /// True while a cache map file is being loaded into memory.
    final boolean isLoading() {
        return loadingFilename != null && loadingFilename.length() > 0;
    }

    /// Load the cache.
    /// @param filename  Name of the cache map file to load.
    final void loadCache(final String filename) {
        // A repeated request for the file already being loaded is ignored until the loader reports
        // back and loadingFilename is cleared.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            final Intent cacheLoader = new Intent(this, AudioCacheLoader.class);
            cacheLoader.putExtra("com.dordalio.songs.ikhits.extra.FILENAME", filename);
            // Set before the loader starts so its broadcasts can be matched against it.
            loadingFilename = filename;
            startService(cacheLoader);

            // The queued load request is being handled now.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        } // end of block
    }

    @Override
    public final boolean enqueueDownload(final String fromUrl) {
        final boolean overwrite = false, autoplay = false;
        final PendingIntent postloadIntent = null;
        return download(fromUrl, overwrite, autoplay, postloadIntent);
    }

    @Override
    public final boolean download(final String fromUrl, final boolean overwrite,
                                         final boolean autoplay, final PendingIntent postloadIntent) {
        // If the item is pending download, that is, the downloader is in the process of saving it
        // to a file, exit this method and do nothing.
        if (AudioCacheService.this.isPending(fromUrl)) {
            // A URL already in pendingUrls returns true without showing the notification again or
            // raising activeDownloads, so a repeated request is counted once.
            return true;
        } // end of block

        if (cache != null && fromUrl != null && fromUrl.length() > 0) {
            String fileName;

            // With overwrite false, an entry whose file still exists on disk is reported as
            // already cached. If the file is gone, the item is downloaded again.
            if (!overwrite && cache.isCached(fromUrl)) {
                // If no overwriting is to be done, and there is an entry for the specified
                // URI, then determine if the audio file exists.
                fileName = cache.getPath(fromUrl);

                final File toFile = new File(fileName);

                if (toFile.exists()) {
                    // If it does, then do nothing and exit the method.
                    cache.setItemState(fromUrl, CacheItem.Status.NONE);
                    AudioCacheService.this.broadcastAlreadyInCache(fromUrl, fileName);
                    return true;
                } // end of block
            } // end of block

            // Start downloading.
            if (NetworkUtil.isNetworkAvailable()) {
                // Shown and counted only for a download that starts, as its end lowers the count.
                Notification note = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(note);
                cache.setItemState(fromUrl, CacheItem.Status.QUEUED);
                // Ensure that the cache directory exists.
                String dirName = cache.getDirectory();
                final File dirFile = new File(dirName);
                dirFile.mkdirs();

                // Get the audio file name and start downloading it.
                fileName = cache.createFileName(fromUrl);
                // Recorded in the map before TO_PATH is read from it below.
                cache.setFileName(fromUrl, fileName);
                final Intent fileDownloader = new Intent(this, FileDownloader.class);
                fileDownloader.putExtra("com.dordalio.songs.ikhits.extra.FROM_URI", fromUrl);
                fileDownloader.putExtra("com.dordalio.songs.ikhits.extra.TO_PATH", cache.getPath(fromUrl));
                fileDownloader.putExtra("com.dordalio.songs.ikhits.extra.ACCEPT_HEADER", "audio/*");
                fileDownloader.putExtra("com.dordalio.songs.ikhits.extra.AUTOPLAY", autoplay);
                // Tags the download with the active cache map's file name. FileDownloaderReceiver
                // compares it with currentKey to tell which map the result belongs to, since
                // currentKey may change while the download runs.
                fileDownloader.putExtra("com.dordalio.songs.ikhits.extra.AUDIO_CACHE_FILENAME", currentKey);
                final long timestamp = System.currentTimeMillis();
                fileDownloader.putExtra("com.dordalio.songs.ikhits.extra.TIMESTAMP", timestamp);

                if (postloadIntent != null) {
                    fileDownloader.putExtra("com.dordalio.songs.ikhits.extra.AUTOPLAY_INTENT", postloadIntent);
                } // end of block

                // The downloader always gets false here. The overwrite argument only decides
                // whether the cached-file check above is skipped.
                fileDownloader.putExtra("com.dordalio.songs.ikhits.extra.OVERWRITE", false);
                final ArrayList<String> array = new ArrayList<String>();
                array.add("text/html");
                fileDownloader.putStringArrayListExtra("com.dordalio.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES", array);
                startService(fileDownloader);
                // Tracked once the downloader is started. A second request for the URL before it
                // ends returns early at the isPending check.
                AudioCacheService.this.trackDownload(fromUrl);
                return true;
            } // end of block
        } // end of block

        // False means nothing was started: no active cache map, an empty URL, or no network.
        return false;
    }

    private void startSaving(final String filename, final AudioCacheMap currentCache) {
        if (filename != null && filename.length() > 0 && currentCache != null) {
            // Only one save per file name at a time. A request for the file already being saved is
            // dropped, not queued.
            if (!filename.equals(savingFilename)) {
                final Intent cacheSaver = new Intent(this, AudioCacheSaver.class);
                // Registers the map under its file name so it can be found with findCache while it
                // is saved.
                AudioCacheService.registerCache(filename, currentCache);
                cacheSaver.putExtra("com.dordalio.songs.ikhits.extra.FILENAME", filename);
                savingFilename = filename;
                // On API 26 and later, a service started this way must call startForeground soon
                // after it starts.
                ContextCompat.startForegroundService(this, cacheSaver);
            } // end of block
        } // end of block
    }

    /**
     * Returns true once a cached entry is found. When a file has to be deleted, the result arrives
     * later as a DELETED or ERROR broadcast. A file already missing only updates the map, without
     * a broadcast. Without network, nothing happens and false is returned.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean success = false;

        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtil.isNetworkAvailable()) {
            if (cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);

                if (path != null && path.length() > 0) {
                    final File audioFile = new File(path);

                    if (!audioFile.exists()) {
                        // Simply update the cache if the file does not exist.
                        cache.setCached(fromUri, false);
                        cache.setItemState(fromUri, CacheItem.Status.NONE);
                    } else {
                        // Delete the actual file if possible.
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                // Runs once the deletion has finished; the map is updated only if
                                // the file was removed.
                                if (success) {
                                    cache.setCached(fromUri, false);
                                    cache.setItemState(fromUri, CacheItem.Status.NONE);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                } // end of block
                            }
                        });
                        deleteTask.execute(path);
                    }
                } // end of block

                success = true;
            } // end of block
        } // end of block

        return success;
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();

            if ("com.dordalio.songs.ikhits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dordalio.songs.ikhits.extra.KEY");

                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra("com.dordalio.songs.ikhits.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.dordalio.songs.ikhits.extra.AUTOPLAY", false);

                    if (autoplay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.dordalio.songs.ikhits.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The operation has been cancelled; do nothing.
                            } // end of block
                        } // end of block
                    } // end of block

                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            // If the set is empty, reduce the memory footprint of the set.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        // Lowered only for URLs this service was tracking; for others, DOWNLOADED
                        // is still broadcast.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            // Clamped so the count never stays below zero when more ends than
                            // starts were seen.
                            activeDownloads = 0;
                            // Save the cache map if it changed and leave the foreground.
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        } // end of block
                    } else {
                        broadcastDownloaded(key, toPath);
                    } // end of block
                } // end of block
            } else if ("com.dordalio.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dordalio.songs.ikhits.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            // If the set is empty, reduce the memory footprint of the set.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Same counting rule as for SAVED; nothing is broadcast for a cancelled
                        // update.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache map if it changed and leave the foreground.
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        } // end of block
                    } // end of block
                } // end of block
            } else if ("com.dordalio.songs.ikhits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dordalio.songs.ikhits.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            // If the set is empty, reduce the memory footprint of the set.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Same counting rule as for SAVED; no error is broadcast for a failed
                        // update.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the cache map if it changed and leave the foreground.
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        } // end of block
                    } // end of block
                } // end of block
            } // end of block
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();

            if ("com.dordalio.songs.ikhits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    final boolean merge = intent.getBooleanExtra("com.dordalio.songs.ikhits.extra.MERGE_AND_DELETE", false);

                    // With MERGE_AND_DELETE, the loaded map takes over as the active map under
                    // currentKey through reset, the active items are merged into it, and its own
                    // file is deleted.
                    if (merge) {
                        if (reset(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        } // end of block
                    } else if (filename.equals(currentKey) || filename.equals(AudioCacheService.this.loadingFilename)) {
                        // Make the loaded cache map active, merging the active one into it.
                        switchCache(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    } // end of block
                } // end of block
            } else if ("com.dordalio.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FILENAME");

                // Cancellations for a file other than the one being loaded are ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                } // end of block
            } else if ("com.dordalio.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FILENAME");

                final boolean merge = intent.getBooleanExtra("com.dordalio.songs.ikhits.extra.MERGE_AND_DELETE", false);

                if (merge) {
                    // Recorded so wasNotFound reports this file later; no error is broadcast for
                    // merge loads.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                } // end of block
            } else if ("com.dordalio.songs.ikhits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.dordalio.songs.ikhits.extra.MERGE_AND_DELETE", false);

                // Errors of merge loads are not broadcast.
                if (!merge && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                } // end of block
            } // end of block
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();

            if ("com.dordalio.songs.ikhits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FILENAME");

                // Only the outcome of the current save counts; a broadcast for any other file is
                // ignored.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Used as the save time. With hasChangedSinceSave, a change stamped at or
                    // before this moment counts as saved.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dordalio.songs.ikhits.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    AudioCacheService.this.savingFilename = "";

                    // Load any queued playlist now.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    } // end of block
                } // end of block
            } else if ("com.dordalio.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";

                    // Load any queued playlist now.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    } // end of block
                } // end of block
            } else if ("com.dordalio.songs.ikhits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FILENAME");

                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";

                    // Load any queued playlist now.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    } // end of block
                } // end of block
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context,
                              final Intent intent) {
            final String action = intent.getAction();
            final String extraFileName = intent.getStringExtra("com.dordalio.songs.ikhits.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast names the active cache map's file. The event is then
            // applied to the active map even if it has no entry for the URI, and it counts as a
            // tracked download. Otherwise only URIs already in the active map are handled.
            final boolean fromCurrentCache = extraFileName != null && extraFileName.equals(currentKey);

            if ("com.dordalio.songs.ikhits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentCache || cache.contains(fromUri)) {
                        final String toFile = intent.getStringExtra("com.dordalio.songs.ikhits.extra.TO_PATH");

                        // Indicate that downloading is in progress.
                        cache.setItemState(fromUri, CacheItem.Status.DOWNLOADING);

                        // Track the download, also when it was not requested through this service.
                        AudioCacheService.this.trackDownload(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dordalio.songs.ikhits.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.dordalio.songs.ikhits.extra.TO_PATH", toFile);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } // end IF
                } // end of block
            } else if ("com.dordalio.songs.ikhits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentCache || cache.contains(fromUri)) {
                        final String toFile = intent.getStringExtra("com.dordalio.songs.ikhits.extra.TO_PATH");
                        // Indicate that downloading is complete.
                        cache.setCached(fromUri, true);
                        cache.setItemState(fromUri, CacheItem.Status.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.dordalio.songs.ikhits.extra.AUTOPLAY", false);

                        if (autoplay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.dordalio.songs.ikhits.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The operation has been cancelled; do nothing.
                                } // end of block
                            } // end of block
                        } // end of block

                        // Read before the URI is removed from pendingUrls below, so the counter is
                        // lowered only for a download that was tracked or belongs to the active
                        // map.
                        boolean isPending = fromCurrentCache || AudioCacheService.this.isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            // If the set is empty, reduce the memory footprint of the set.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(fromUri, toFile);

                        if (isPending) {
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache map if it changed and leave the foreground.
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            } // end of block
                        } // end of block
                    } // end IF
                    // Downloads tagged with another cache map's file name, or with none, are
                    // handed to AudioCacheUpdater. AudioCacheUpdaterReceiver handles the updater's
                    // broadcasts.
                    if(!fromCurrentCache) {
                        // Let the updater record the download in the cache map it belongs to.
                        final String toFile = intent.getStringExtra("com.dordalio.songs.ikhits.extra.TO_PATH");
                        // The updater needs all three values; if any is missing, the download is
                        // recorded in no cache map.
                        if(extraFileName == null || extraFileName.isEmpty() || fromUri == null || fromUri.isEmpty() || toFile == null || toFile.isEmpty()) { return; }
                        Intent updaterIntent = new Intent("com.dordalio.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every extra of the downloader broadcast so flags such as
                            // AUTOPLAY travel along, then overwrites the three keys below.
                            updaterIntent.putExtras(intent.getExtras());
                        } // end of block
                        updaterIntent.putExtra("com.dordalio.songs.ikhits.extra.AUDIO_CACHE_FILENAME", extraFileName);
                        updaterIntent.putExtra("com.dordalio.songs.ikhits.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.dordalio.songs.ikhits.extra.PATH", toFile);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                } // end of block
            } else if ("com.dordalio.songs.ikhits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentCache || cache.contains(fromUri)) {
                        final long progressBytes = intent.getLongExtra("com.dordalio.songs.ikhits.extra.PROGRESS_BYTES", 0L);
                        final long totalBytes = intent.getLongExtra("com.dordalio.songs.ikhits.extra.TOTAL_BYTES", 0L);
                        String fileName = "";
                        final String toFile = intent.getStringExtra("com.dordalio.songs.ikhits.extra.TO_PATH");

                        if (toFile != null) {
                            fileName = toFile;
                            // Keeps only the last path segment for display, e.g.
                            // "/data/cache/a.mp3" gives "a.mp3". A backslash is looked for only
                            // when there is no slash.
                            int index = fileName.lastIndexOf('/');

                            if (index < 0) {
                                index = fileName.lastIndexOf('\\');
                            } // end of block

                            if (index >= 0) {
                                // Remove the path
                                fileName = fileName.substring(index + 1);
                            } // end of block
                        } // end of block

                        Notification note = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, note);
                    } // end IF
                } // end of block
            } else if ("com.dordalio.songs.ikhits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentCache || cache.contains(fromUri)) {
                        // Indicate that downloading was cancelled.
                        cache.setItemState(fromUri, CacheItem.Status.CANCELLED);

                        // Removal and counting happen only for a tracked download or one belonging
                        // to the active map.
                        if (fromCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                // If the set is empty, reduce the memory footprint of the set.
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            } // end of block

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache map if it changed and leave the foreground.
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            } // end of block
                        } // end of block
                    } // end IF
                } // end of block
            } else if ("com.dordalio.songs.ikhits.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dordalio.songs.ikhits.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromCurrentCache || cache.contains(fromUri)) {
                        cache.setItemState(fromUri, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra("com.dordalio.songs.ikhits.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            AudioCacheService.this.broadcastError();
                        } // end of block

                        if (fromCurrentCache || AudioCacheService.this.isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                // If the set is empty, reduce the memory footprint of the set.
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            } // end of block

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save the cache map if it changed and leave the foreground.
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            } // end of block
                        } // end of block
                    } // end IF
                } // end of block
            }
        }
    }

    private boolean hasChangedSinceSave() {
        // Strictly later. A change and a save in the same millisecond, e.g. both at 1000, count as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    /// Makes the registered cache map with the given file name the active one, merging the
    /// previously active cache map into it, then deletes its file and unregisters it.
    /// @param key  File name of the cache map to merge.
    /// @return true if a registered cache map was found and merged.
    private boolean reset(final String key) {
        // The active map's own key is refused; only a different map is folded into the active one.
        if (key != null && key.length() > 0 && !key.equals(currentKey)) {
            final AudioCacheMap otherCache = AudioCacheService.findCache(key);

            if (otherCache != null) {
                otherCache.deleteListener = deleteCallback;
                otherCache.statusListener = statusCallback;

                if (otherCache != cache && cache != null) {
                    otherCache.merge(cache);
                } // end of block

                cache = otherCache;
                // The merged map now stands under the active key in cacheMaps; its old key is
                // removed below.
                AudioCacheService.registerCache(currentKey, cache);

                // Delete the merged cache map file, since it is no longer needed.
                final File otherFile = getFileStreamPath(key);
                final String otherPath = otherFile.getAbsolutePath();

                if (otherFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(final boolean success) {
                            // Nothing to do once the file is deleted.
                        }
                    }).execute(otherPath);
                } // end of block

                // Marked so wasNotFound reports the deleted file from now on.
                markNotFound(this, key);

                if (key != null && key.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(key);
                } // end of block

                return true;
            } // end of block
        } // end of block

        return false;
    }

    ///
    /// Listener for changes in the cache item's status.
    private AudioCacheController.CacheStatusListener statusListener;

    @Override
    public final void setItemSize(String key, int capacity) {
        if (cache != null) {
            cache.setItemSize(key, capacity);
        } // end of block
    }

    @Override
    public final void setItemStateAt(String key, int index, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStateAt(key, index, status);
        } // end of block
    }

    @Override
    public final void setItemState(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setItemState(key, status);
        } // end of block
    }

    @Override
    public final void setItemRetained(String key, boolean retained) {
        if (cache != null) {
            cache.setCached(key, retained);
        } // end of block
    }

    @Override
    public final String getCacheDirectory() {
        // While no map is active, e.g. after onDestroy, these methods return empty values or
        // false.
        return cache != null ? cache.getDirectory() : "";
    }

    @Override
    public final boolean containsItem(final String fromUri) {
        return cache != null ? cache.contains(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return this.cache != null ? this.cache.isCached(fromUri) : false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        return this.cache != null ? this.cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getItemPath(String fromUri) {
        return this.cache != null ? this.cache.getPath(fromUri) : "";
    }

    @Override
    public final String getItemFileName(String fromUri) {
        return this.cache != null ? this.cache.getFileName(fromUri) : "";
    }

}

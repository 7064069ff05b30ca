/*
 * Runs as a foreground IntentService for SET_DOWNLOADED. It finds the registered map for
 * AUDIO_CACHE_FILENAME, loading it from disk or starting a new one if needed and registering it,
 * so that later lookups share that instance. It then marks KEY as downloaded with PATH's file name
 * and writes the map back through AudioCacheSaver.write.
 */
package com.dordalio.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY, PATH) in the cache map
 * it belongs to and saves that map. Broadcasts SAVED or ERROR with the intent's extras passed back.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.dordalio.songs.ikhits";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped without a broadcast.
        if (!(PREFIX + ".AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) return;
        String filename = intent.getStringExtra(PREFIX + ".extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + ".extra.KEY");
        String path = intent.getStringExtra(PREFIX + ".extra.PATH");
        String outcome = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    // Only a missing file starts an empty map. Other read or parse errors reach
                    // the outer catch, report ERROR and register nothing.
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
                AudioCacheService.registerCache(filename, map);
            }
            // Only the file name is kept; getPath later joins it to the cache directory.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            // setItemState also notifies the map's statusListener, if it has one.
            map.setItemState(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            outcome = "SAVED";
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(PREFIX + ".AudioCacheUpdater.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, including KEY and PATH, is copied so that receivers can
        // match the result to their download.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

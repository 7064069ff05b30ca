/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the named map file
 * whole, parses it with the service's current capacity, registers it with AudioCacheService, and
 * reports the outcome as a local broadcast.
 */
package com.dordalio.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache map file from the app's files and registers the map under the file's name.
 * Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE passed back.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.dordalio.songs.ikhits";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(PREFIX + ".extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + ".extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed back to the receiver and does not change what the loader
        // does.
        result.putExtra(PREFIX + ".extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra(PREFIX + ".extra.MERGE_AND_DELETE", false));
        String outcome;
        try {
            // The map is registered only when reading and parsing both succeed; on any failure the
            // registry is left as it was.
            AudioCacheService.registerCache(filename, read(this, filename));
            outcome = "LOADED";
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            outcome = "ERROR";
        }
        // For example, a missing file yields the action PREFIX +
        // ".AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        result.setAction(PREFIX + ".AudioCacheLoader.broadcast." + outcome);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Reads a cache map file; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file is absent, which onHandleIntent
        // reports separately from other errors.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        }
        // The capacity comes from the service at load time, so a file holding more entries than
        // that is trimmed while it is parsed.
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"), AudioCacheService.getCacheCapacity());
    }
}

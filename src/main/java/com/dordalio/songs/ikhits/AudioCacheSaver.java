/*
 * Runs as a foreground IntentService. It looks up the cache map registered under FILENAME, writes
 * its JSON into private app storage and announces the outcome as a local broadcast. write and
 * foregroundNotification are also used by AudioCacheUpdater.
 */
package com.dordalio.songs.ikhits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Saves the registered cache map of FILENAME into the app's files. Broadcasts SAVED or ERROR with
 * FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.dordalio.songs.ikhits";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start command promotes the service with the same notification id that
        // AudioCacheUpdater uses, then queues the intent for onHandleIntent.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(PREFIX + ".extra.FILENAME");
        // A file name with no registered map is reported as ERROR, and nothing is written.
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String outcome = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                outcome = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(PREFIX + ".AudioCacheSaver.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + ".extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException
    {
        // The JSON is built before the file is opened, so a JSON failure leaves the existing file
        // untouched.
        String json = map.toJson();
        // MODE_PRIVATE replaces the file's previous contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The quiet notification that the cache's foreground services show while they work. */
    static Notification foregroundNotification(Context context)
    {
        // Uses channel id "audio_cache". setOnlyAlertOnce keeps repeated posts under the same id
        // from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setOnlyAlertOnce(true)
                .build();
    }
}

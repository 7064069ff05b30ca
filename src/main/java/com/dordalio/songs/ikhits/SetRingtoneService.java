/*
 * Takes an audio item from a web URL, a bundled asset or a file path, stores a copy as a shared
 * audio entry marked for its sound kind, and makes that entry the system default for the requested
 * type. Each intent is handled on the IntentService worker thread and ends in one local broadcast,
 * which is built in result and sent after the try. On Android Q and later the MediaStore row is
 * inserted first and the bytes are written through its stream; earlier versions write the file
 * into the public folder first and then insert a row that points at its path.
 */
package com.dordalio.songs.ikhits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public ringtone, notification or alarm folder through MediaStore and
 * makes it the system default sound of that type (RINGTONE_TYPE 1, 2 or 4). Broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Every extra and action name is this prefix plus a suffix, so senders and receivers must
     * build the names the same way.
     */
    private static final String PREFIX = "com.dordalio.songs.ikhits.SetRingtoneService";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + ".AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + ".AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + ".RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        // With this category set, the result matches only those receiver filters that list
        // CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            String directory;
            String flag;
            // Any type other than notification or alarm, TYPE_ALL included, uses the ringtone
            // folder and flag, while the unchanged type still goes to setActualDefaultRingtoneUri.
            switch (type) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                    break;
                default:
                    directory = Environment.DIRECTORY_RINGTONES;
                    flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                    break;
            }
            // A missing AUDIO_ITEM makes item.uri throw a NullPointerException here, and the
            // RuntimeException catch turns it into the ERROR broadcast.
            String name = AudioItem.fileNameOf(item.uri);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(name));
            values.put(flag, true);
            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore places the file in the public folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (soundUri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                // Both streams close at the end of this block, before the row's URI is handed to
                // RingtoneManager.
                try (InputStream in = open(item, folder);
                     OutputStream out = getContentResolver().openOutputStream(soundUri)) {
                    copy(in, out);
                }
            } else {
                // The result of mkdirs is not checked; if the folder is still missing, the
                // FileOutputStream below throws and the ERROR broadcast goes out.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File target = new File(dir, name);
                try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
                // DATA carries the written file's absolute path, and the same path chooses the
                // volume URI for the insert.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                soundUri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (soundUri == null) {
                    throw new IOException("MediaStore refused " + target);
                }
            }
            // A refusal from the system here, such as a SecurityException, is a RuntimeException
            // and so also ends in ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            result.setAction(PREFIX + ".RINGTONE_SET");
            result.putExtra(PREFIX + ".RINGTONE_TYPE", type);
            result.putExtra(PREFIX + ".URI", soundUri.toString());
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + ".ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            result.putExtra(PREFIX + ".ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies until read reports the end of the stream; closing both streams is left to the
     * callers' try-with-resources.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException
    {
        if (item.isUrl()) {
            return new URL(item.uri).openStream();
        }
        if (item.isAsset()) {
            // A null or empty folder opens the asset by its URI alone; folder "tones" with URI
            // "a.mp3" opens "tones/a.mp3".
            boolean inFolder = (folder != null) && (folder.length() > 0);
            return getAssets().open(inFolder ? folder + "/" + item.uri : item.uri);
        }
        return new FileInputStream(item.uri);
    }

    private static String mimeTypeOf(String fileName)
    {
        // Lowercasing lets "Song.MP3" match; every other ending, .wav or unknown, is reported as
        // audio/x-wav.
        String name = fileName.toLowerCase();
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        return "audio/x-wav";
    }
}

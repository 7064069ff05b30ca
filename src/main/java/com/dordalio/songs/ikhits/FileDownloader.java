/*
 * Runs HTTP downloads on the IntentService worker thread, one after another. Each body is written
 * to a ".part" file beside the target, which is renamed into place only once the whole body has
 * arrived. Each stage is announced with a local broadcast built by result, which copies all the
 * request's extras so receivers can tell which download it concerns. Cancellation is shared state:
 * onStartCommand, on the main thread, records the uri in cancelledUris, and onHandleIntent checks
 * that set before starting and after every read.
 */
package com.dordalio.songs.ikhits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time. Broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR, each with the request's extras passed back. CANCEL stops the
 * running or a queued download of FROM_URI.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.dordalio.songs.ikhits";
    private static final String ACTION_CANCEL = PREFIX + ".FileDownloader.action.CANCEL";

    /**
     * A concurrent set because the main thread adds to it while the worker thread removes from it.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel must reach the download that the worker thread is running now.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(PREFIX + ".extra.FROM_URI");
            if (fromUri != null) cancelledUris.add(fromUri);
        }
        // The cancel intent is still queued as usual; onHandleIntent drops it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(PREFIX + ".extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + ".extra.TO_PATH");
        if ((fromUri == null) || (toPath == null)) {
            broadcast(intent, "ERROR", "Nothing to download");
            return;
        }
        // remove both tests and clears the mark, so one cancel stops at most one download of that
        // uri.
        if (cancelledUris.remove(fromUri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        File target = new File(toPath);
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(PREFIX + ".extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status other than 200, 204 and 206 included, ends as an ERROR broadcast; the
            // finally block still disconnects.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(intent, "ERROR", "HTTP " + code + " for " + fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (refused != null)) {
                for (String mimeType : refused) {
                    // Prefix match ignoring case, so a refused "text/html" also rejects
                    // "text/html; charset=utf-8".
                    if (type.toLowerCase().startsWith(mimeType.toLowerCase())) {
                        broadcast(intent, "ERROR", "Unacceptable content type " + type + " for " + fromUri);
                        return;
                    }
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            File dir = target.getParentFile();
            // If the directory cannot be made, opening the part file below throws, and the catch
            // reports ERROR.
            if (dir != null) dir.mkdirs();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (cancelledUris.remove(fromUri)) {
                        // Closed before the delete so the part file is no longer open when it is
                        // removed.
                        out.close();
                        partial.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most every 250 ms. Since lastReport starts at 0, the
                    // first chunk always reports; with chunks arriving 100 ms apart, only every
                    // third one reports after that.
                    if (now - lastReport >= 250) {
                        lastReport = now;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra(PREFIX + ".extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + ".extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // An existing target is removed first because renameTo is not guaranteed to replace an
            // existing file. Either failure becomes an IOException, so the catch deletes the part
            // file and broadcasts ERROR.
            if ((target.exists() && !target.delete()) || !partial.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            // Drops a cancel that arrived after the last chunk was read, so it cannot cancel a
            // later request for the same uri.
            cancelledUris.remove(fromUri);
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // Also covers a malformed uri, since MalformedURLException is an IOException.
            partial.delete();
            broadcast(intent, "ERROR", e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private Intent result(Intent request, String outcome)
    {
        Intent result = new Intent(PREFIX + ".FileDownloader.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras echoes FROM_URI, TO_PATH and any caller extras back to
        // receivers.
        result.putExtras(request);
        return result;
    }

    private void broadcast(Intent request, String outcome, String errorMessage)
    {
        Intent result = result(request, outcome);
        if (errorMessage != null) result.putExtra(PREFIX + ".extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

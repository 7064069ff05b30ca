/*
 * Background task that loads a SHOUTcast server's status page from the stream's own host and turns
 * its comma-separated line into a TrackInfo for the listener. A network failure or a body that
 * cannot be parsed leads to null reaching onTrackInfo.
 */
package com.dordalio.songs.ikhits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's /7.html: "current,status,peak,max,unique,bitrate,title".
 */
public class ShoutcastInfoTask extends TrackInfoTask<String>
{
    public ShoutcastInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream, "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers answer /7.html only to browser-like clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // Reading stops early once the task is cancelled.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    body.write(buffer, 0, count);
                }
                return parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The info in a 7.html body, null when it has fewer than six numbers. */
    static TrackInfo parse(String html)
    {
        if (html == null) return null;
        // Tags are stripped, and the split is capped at seven fields so that commas inside the
        // title stay in it: "<body>5,1,9,100,4,128,A, B</body>" gives 5 current listeners, bitrate
        // 128 and title "A, B".
        String text = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        // Exactly six fields still parse, with an empty title.
        if (fields.length < 6) return null;
        // If any of the first six fields is not an integer, the whole result is null.
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = (fields.length > 6) ? fields[6].trim() : "";
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

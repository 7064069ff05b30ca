/*
 * Background task that opens a media source with MediaMetadataRetriever and gives the listener a
 * TrackInfo built from its title and bitrate tags. Failures it catches give the shared empty
 * instance, not null.
 */
package com.dordalio.songs.ikhits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote or local file's own metadata: its title as stream title, and its bitrate.
 */
public class UriInfoTask extends TrackInfoTask<String>
{
    public UriInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web URLs go through the overload that takes request headers, here none; any other
            // string is treated as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return infoOf(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // Release runs on every path, and its own failure is swallowed so that it cannot
            // replace the result.
            try {
                retriever.release();
            } catch (Exception ignored) {
                // Nothing more to free.
            }
        }
    }

    /** Empty info when the file has neither title nor bitrate. */
    static TrackInfo infoOf(MediaMetadataRetriever retriever)
    {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // An empty title with a bitrate still gives info, and a title without a bitrate leaves
        // bitrate at 0.
        if (((title == null) || title.isEmpty()) && (bitrate == null)) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo();
        info.streamTitle = title;
        if (bitrate != null) {
            try {
                // The tag is in bits per second, so "128000" becomes 128.
                info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException ignored) {
                // No usable bitrate.
            }
        }
        return info;
    }
}

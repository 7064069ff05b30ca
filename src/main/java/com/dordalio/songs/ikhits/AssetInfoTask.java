/*
 * On the task's background thread, points a MediaMetadataRetriever at an asset's byte range inside
 * its descriptor and turns the metadata into TrackInfo through UriInfoTask.infoOf.
 */
package com.dordalio.songs.ikhits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's own metadata: its title as stream title, and its bitrate.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    public AssetInfoTask(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; any others are ignored.
            AssetFileDescriptor fd = files[0];
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return UriInfoTask.infoOf(retriever);
        } catch (RuntimeException e) {
            // A retriever failure gives empty info instead of an exception.
            return TrackInfo.empty();
        } finally {
            try {
                // The retriever is released and the descriptor closed whatever the outcome, and an
                // exception from either is swallowed.
                retriever.release();
                files[0].close();
            } catch (Exception ignored) {
                // Nothing more to free.
            }
        }
    }
}

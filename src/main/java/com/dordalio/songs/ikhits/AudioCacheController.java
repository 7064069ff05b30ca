/*
 * Declares what clients may ask of the audio cache: queuing or starting downloads of remote URLs,
 * updating an entry's size, state, play position and retention, and looking up entries, their
 * paths and file names by URI. CacheStatusListener is told each key whose status changes.
 */
package com.dordalio.songs.ikhits;

import android.app.PendingIntent;

/**
 * What a client can ask of the audio cache.
 */
public interface AudioCacheController
{
    interface CacheStatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean enqueueDownload(String fromUrl);

    boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent postloadIntent);

    void setItemSize(String key, int size);

    void setItemStateAt(String key, int position, CacheItem.Status status);

    void setItemState(String key, CacheItem.Status status);

    void setItemRetained(String key, boolean retained);

    String getCacheDirectory();

    boolean containsItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem getItem(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);
}

package com.dordalio.songs.ikhits;

/**
 * One entry of an audio cache map: its download state, whether its file is here, the file's
 * name in the cache directory and the stored play position.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status state = Status.NONE;
    public boolean downloaded;
    public String fileName;
    /** The stored play position, in milliseconds. */
    public int position;
    public int size;

    /** A new entry that the map does not hold. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}

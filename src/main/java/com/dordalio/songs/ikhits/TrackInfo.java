package com.dordalio.songs.ikhits;

/**
 * What a stream server or a file's metadata tells of a track.
 */
public class TrackInfo
{
    private static final TrackInfo EMPTY = new TrackInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String streamTitle;

    /** One shared instance, recognised by identity: no info. */
    public static TrackInfo empty()
    {
        return EMPTY;
    }

    public String getStreamTitle()
    {
        return (streamTitle != null) ? streamTitle : "";
    }
}

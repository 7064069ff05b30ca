/*
 * Holds one playlist track as public fields and classifies its uri: http or https is a URL, a
 * relative path without ':' is an asset, and a URL of type FILE is downloadable. It crosses
 * process boundaries as a Parcelable whose write and read orders must match.
 */
package com.dordalio.songs.ikhits;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a remote playlist.
 */
public class AudioItem implements Parcelable
{
    public enum Type
    {
        FILE, LIVE, PLAYLIST;

        public boolean isLiveStream()
        {
            return this == LIVE;
        }

        /** "live" and "playlist" name those types; any other name is a file. */
        static Type fromName(String name)
        {
            // The match ignores case, and a null name gives FILE.
            if ("live".equalsIgnoreCase(name)) return LIVE;
            if ("playlist".equalsIgnoreCase(name)) return PLAYLIST;
            return FILE;
        }
    }

    /**
     * Every call to empty() returns this same instance, whose fields are public and mutable.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes FILE.
        this.type = (type != null) ? type : Type.FILE;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isUrl()
    {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A relative path, read from the app's assets. */
    public boolean isAsset()
    {
        // For example, "music/a.mp3" is an asset, while "/sdcard/a.mp3", any URL (it has ':') and
        // "" are not.
        return (uri != null) && (uri.length() > 0) && !uri.contains(":") && !uri.startsWith("/");
    }

    /** A remote file that is not a live stream. */
    public boolean isDownloadable()
    {
        return isUrl() && (type == Type.FILE);
    }

    /** The last path segment of a uri, without query; "" for null. */
    public static String fileNameOf(String uri)
    {
        if (uri == null) return "";
        String path = uri;
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        // For example, a uri ending in "/dir/track.mp3?x=1" gives "track.mp3". A uri with no '/'
        // is returned whole (lastIndexOf gives -1, so the substring starts at 0), and a uri ending
        // in '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b)
    {
        return (a != null) && (b != null) && ObjectUtils.areEqual(a.uri, b.uri);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order of these writes must match the reads in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                                           Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}

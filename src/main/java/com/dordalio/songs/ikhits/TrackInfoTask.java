package com.dordalio.songs.ikhits;

import android.os.AsyncTask;

/**
 * Fetches a TrackInfo in the background and hands it to its listener; null when unreadable.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo>
{
    public interface Listener
    {
        void onTrackInfo(TrackInfo trackInfo);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }
}

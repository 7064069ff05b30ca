/*
 * Non-instantiable holder of a listener that receives either track info or an error message with a
 * code.
 */
package com.dordalio.songs.ikhits;

final class TrackInfoRequest
{
    private TrackInfoRequest()
    {
    }

    interface Listener
    {
        void onTrackInfo(TrackInfo trackInfo);

        void onError(String message, int code);
    }
}

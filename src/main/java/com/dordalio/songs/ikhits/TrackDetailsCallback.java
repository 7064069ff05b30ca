/*
 * Receives the TrackDetails of one track through onResult.
 */
package com.dordalio.songs.ikhits;

interface TrackDetailsCallback
{
    void onResult(TrackDetails result);
}

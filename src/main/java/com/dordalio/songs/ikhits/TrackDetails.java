package com.dordalio.songs.ikhits;

/**
 * Artist, album and genre of a track.
 */
final class TrackDetails
{
    String artist;
    String album;
    String genre;
}

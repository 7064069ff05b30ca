package com.dordalio.songs.ikhits;

/**
 * How the player gets its audio.
 */
public enum PlayerType
{
    STREAM
}

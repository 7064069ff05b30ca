/*
 * Checks the rules of Playlist and TimeFormatter as plain unit tests, with no Android runtime. The
 * Playlist tests cover what next and previous do at the ends of the list under each repeat mode,
 * and how next and previous step through an explicit shuffle order. They also check that shuffle()
 * produces a permutation. Every test builds a fresh three-track playlist through list(), so the
 * tests share no state.
 */
package com.dordalio.songs.ikhits;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class PlaylistRulesTest
{
    /**
     * Builds a playlist whose tracks have indexes 0 to 2, using the given repeat mode and passing
     * null for the builder's other three per-track arguments.
     */
    private static Playlist list(Playlist.RepeatMode repeatMode)
    {
        Playlist.Builder builder = new Playlist.Builder("id", "name");
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, null, null, null);
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void nextAtTheEndStopsWrapsOrRepeatsByRepeatMode()
    {
        Playlist off = list(Playlist.RepeatMode.OFF);
        // A fresh playlist moved forward by hand is expected to land on index 0.
        assertEquals(0, off.next(Playlist.Advance.MANUAL));
        off.setCurrentIndex(2);
        // At the last index with OFF, -1 means there is no next track, and the current index must
        // stay at 2.
        assertEquals(-1, off.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertEquals(0, all.next(Playlist.Advance.AUTOMATIC));

        Playlist one = list(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertEquals(1, one.next(Playlist.Advance.AUTOMATIC));
        // A manual step leaves the repeated track; at the end ONE_TRACK does not wrap.
        assertEquals(2, one.next(Playlist.Advance.MANUAL));
        assertEquals(-1, one.next(Playlist.Advance.MANUAL));
    }

    @Test
    public void previousAtTheStartStopsOrWraps()
    {
        Playlist off = list(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(0);
        assertEquals(-1, off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        assertEquals(2, all.previous());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder()
    {
        Playlist playlist = list(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        // Next follows shuffleOrder rather than index order: from the start it gives 2, 0 and 1,
        // then ALL_TRACKS wraps to the first entry, 2. Previous from 2, the order's first entry,
        // wraps to the last entry, 1.
        assertEquals(2, playlist.next(Playlist.Advance.MANUAL));
        assertEquals(0, playlist.next(Playlist.Advance.MANUAL));
        assertEquals(1, playlist.next(Playlist.Advance.MANUAL));
        assertEquals(2, playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(1, playlist.previous());

        playlist.shuffle();
        // Sorting the new order must give 0, 1, 2, so each index appears exactly once.
        assertEquals(Arrays.asList(0, 1, 2), playlist.shuffleOrder.stream().sorted().toList());
    }

    @Test
    public void timeFormatterWritesMinutesAndSeconds()
    {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:01", TimeFormatter.format(61000));
        // 59999 ms shows as 0:59, so partial seconds are dropped rather than rounded. From an hour
        // up, an hours field leads (3605000 ms gives 1:00:05).
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }
}

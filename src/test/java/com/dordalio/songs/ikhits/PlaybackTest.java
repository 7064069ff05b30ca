/*
 * Robolectric tests that drive the launched playlist screen through a Host, checking that taps,
 * buttons, menu items and the seek bar reach the AudioService and that the views follow its state.
 * Each test gets a fresh Host and launch from the @Before method, so the playlist is already
 * expanded and shown when the test body runs. After each action a test calls settle or advance,
 * which runs the main looper and the recorded service starts before anything is asserted. Files
 * last TRACK_MILLIS (3000 ms) and the live stream never ends, which sets the times and track
 * changes the tests expect.
 */
package com.dordalio.songs.ikhits;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * RecyclerView.getChildAt indexes only rows that are laid out, so the screen is tall enough for
 * the rows the tests touch, up to index 5.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class PlaybackTest
{
    /**
     * Set anew for each test by launch; the Host holds the services and the looper for that test.
     */
    private Host host;
    private Audio535940 activity;
    private AudioService service;

    @Before
    public void launch()
    {
        // The Host must exist before the launch: its constructor clears static state left by
        // earlier tests and binds the services the activity will reach.
        host = new Host();
        activity = host.launch();
        // Host caches services by class name and built this one when it registered the binding, so
        // this is the same instance the activity is bound to.
        service = host.service(AudioService.class.getName());
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        // Without settling, the service start and the main looper's posted work from the click
        // would not have run when the test asserts.
        host.settle();
    }

    private void tapRow(int index)
    {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.getChildAt(index).performClick();
        host.settle();
    }

    private SharedPrefs prefs()
    {
        // Reads the activity's own mode preferences, a separate file from the playlist manager's.
        return new SharedPrefs(activity);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow()
    {
        // Row 1 of the expanded list is Tone B; a file lasts 3000 ms, which the total time shows
        // as 0:03.
        tapRow(1);
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("0:03", text(R.id.time_total));
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertTrue(recycler.getChildAt(1).isSelected());
        assertFalse(recycler.getChildAt(0).isSelected());

        // 1100 ms of playing gives at least 1000 on a seek bar whose maximum is the 3000 ms
        // duration, and 1.1 s shows as 0:01.
        host.advance(Duration.ofMillis(1100));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));

        // While it is paused a tap on another row plays that row.
        click(R.id.pause);
        // Row 3 is the live stream.
        tapRow(3);
        assertEquals("Live Radio", text(R.id.track_title));
        assertEquals("Live Radio", service.getNowPlayingText());
    }

    @Test
    public void playPauseAndStopDriveTheService()
    {
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // The two reads fall 500 ms apart, so the blinking current time must have changed
        // visibility between them.
        host.advance(Duration.ofMillis(600));
        // While paused the current time blinks.
        int first = activity.findViewById(R.id.time_current).getVisibility();
        host.advance(Duration.ofMillis(500));
        assertNotEquals(first, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.time_current));
        host.advance(Duration.ofMillis(1100));

        // clickMenuItem does not settle by itself, so the test settles before reading the stopped
        // state.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void prevAndNextGoThroughTheServiceWhileItPlaysThisList()
    {
        tapRow(1);
        // From Tone B (index 1) Next reaches Remote Tone (index 2), which the service streams; two
        // Prevs then lead back to index 0.
        click(R.id.next);
        assertEquals("Remote Tone", text(R.id.track_title));
        assertTrue(service.isStreaming());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void prevAndNextMoveTheMarkedRowWhenTheServicePlaysAnotherList()
    {
        // With another playlist in the service, Next and Prev only move the marked row here and
        // leave the service stopped: two Nexts mark row 1, and one Prev marks row 0.
        service.setPlaylist(new Playlist.Builder("other", "Other").build());
        click(R.id.next);
        click(R.id.next);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertTrue(recycler.getChildAt(1).isSelected());
        click(R.id.prev);
        assertTrue(recycler.getChildAt(0).isSelected());
        assertTrue(service.isStopped());
    }

    @Test
    public void prevWithoutAPlaylistSaysSo()
    {
        // Marking the manager as loading makes the relaunch skip waiting for a list, so the screen
        // has no playlist when Prev is pressed.
        activity.getSharedPreferences("com.dordalio.songs.ikhits.Audio535940.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        activity = host.launch();
        click(R.id.prev);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModes()
    {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().get("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Six distinct entries mean the shuffle order covers all six tracks, each once.
        assertEquals(6, service.getPlaylist().shuffleOrder.stream().distinct().count());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        // Each press moves the repeat mode on by one, from OFF to ONE_TRACK to ALL_TRACKS and back
        // to OFF, so three presses end where they began.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs().get("REPEAT_MODE"));
            assertEquals(modes[i], service.getRepeatMode().name());
        }

        // The menu entries set a mode directly instead of cycling it.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs().get("REPEAT_MODE"));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().get("PLAYLIST_MODE"));
    }

    @Test
    public void aTrackThatEndsIsFollowedByTheRepeatMode()
    {
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        tapRow(1);
        // 3200 ms passes the 3000 ms end of the track; with single repeat the same index 1 plays
        // again, possibly still preparing.
        host.advance(Duration.ofMillis(3200));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying() || service.getState() == AudioService.State.Preparing);

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Row 5, Tone D, is the last track: with all tracks repeated its end wraps round to Tone
        // A, and with repeat off its end stops the service.
        tapRow(5);
        host.advance(Duration.ofMillis(3200));
        assertEquals("Tone A", text(R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        tapRow(5);
        host.advance(Duration.ofMillis(3200));
        assertTrue(service.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks()
    {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true stands for a drag to 2000 ms, which shows as
        // 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, service.getCurrentPosition());
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackPlaysThatTrackOnceReady()
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio535940.class);
        // Track index 2 of the expanded list is Remote Tone.
        intent.putExtra("AutoPlayTrack", 2);
        activity = host.launch(intent).get();
        assertTrue(service.isPlaying());
        assertEquals("Remote Tone", service.getNowPlayingText());
    }

    @Test
    public void shareSendsTheListeningToTextAndGotoCurrentTrackSaysSo()
    {
        tapRow(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text holds the title and the track's address on the local server.
        assertEquals("Listening to Remote Tone http://localhost:8765/files/remote_tone.wav",
                     sent.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayerErrorShowsItsMessageAsTitle()
    {
        // The player fails to open the stream's data source with this exception, so tapping the
        // live stream at row 3 ends in the error title and a stopped service.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"),
                                       new IOException("unreachable"));
        tapRow(3);
        assertEquals("Unable to play Live Radio", text(R.id.track_title));
        assertTrue(service.isStopped());
    }

    /** The activity's mode preferences. */
    private static final class SharedPrefs
    {
        private final android.content.SharedPreferences prefs;

        SharedPrefs(Context context)
        {
            prefs = context.getSharedPreferences("com.dordalio.songs.ikhits.AudioActivity", Context.MODE_PRIVATE);
        }

        String get(String key)
        {
            // Null when the key was never written.
            return prefs.getString(key, null);
        }
    }
}

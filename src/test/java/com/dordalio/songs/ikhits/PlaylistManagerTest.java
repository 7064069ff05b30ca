package com.dordalio.songs.ikhits;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final List<String> EXPANDED =
            Arrays.asList("Tone A", "Tone B", "Remote Tone", "Live Radio", "Tone C", "Tone D");
    /**
     * Kept in the app's private files directory, which getFileStreamPath and deleteFile address by
     * this name.
     */
    private static final String FILE = "Audio535940_playlist.json";

    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp()
    {
        host = new Host();
    }

    private static List<String> titles(Audio535940 activity)
    {
        PlaylistAdapter adapter = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView)
                activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // A screen without an adapter yet gives an empty list instead of failing.
        for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private PlaylistStatus status()
    {
        return Audio535940_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    /** Rewrites the saved file with its age and, unless null, its first title changed. */
    private void editSavedFile(String firstTitle, long ageMillis) throws Exception
    {
        File file = context.getFileStreamPath(FILE);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (firstTitle != null) {
            data.getJSONArray("items").getJSONObject(0).put("title", firstTitle);
        }
        // The timestamp is now minus the age, so a negative age puts it in the future.
        data.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void firstStartExpandsTheListAndSavesIt() throws Exception
    {
        Audio535940 activity = host.launch();
        assertEquals(EXPANDED, titles(activity));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist saved = new Playlist(load(), context);
        assertEquals(EXPANDED.size(), saved.size());
        assertEquals("http://localhost:8765/files/tone_c.wav", saved.getUri(4));
    }

    private Playlist.FileStore load() throws Exception
    {
        Playlist.FileStore store = new Playlist.FileStore();
        store.load(context, FILE);
        return store;
    }

    @Test
    public void aLaterStartLoadsAFreshFileAndExpandsAStaleOne() throws Exception
    {
        // Destroying the first activity and settling lets its playlist be saved before the test
        // edits the file.
        host.launch(null).pause().stop().destroy();
        host.settle();
        // An hour-old file is loaded as it is, so its edited first title shows; a 25-hour-old one
        // is stale and the list is expanded again.
        editSavedFile("Loaded", 60 * 60 * 1000L);
        assertEquals("Loaded", titles(host.launch()).get(0));

        editSavedFile("Stale", 25 * 60 * 60 * 1000L);
        assertEquals(EXPANDED, titles(host.launch()));
    }

    @Test
    public void refreshReExpandsWithProgressUntilExpanded() throws Exception
    {
        Audio535940 activity = host.launch();
        // Plays Remote Tone at row 2, so the refresh must keep it marked.
        activity.onItemClicked(2);
        host.settle();
        // An age of 0 keeps the file fresh, so only the refresh can replace the Old title, and
        // afterwards the saved file has Tone A again.
        editSavedFile("Old", 0);
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item's expanded action view stands for progress while the expand runs and
        // collapses once it has finished.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED, titles(activity));
        assertEquals("Tone A", new Playlist(load(), context).getItem(0).title);
        // The re-expanded list keeps the playing track marked, and Next goes on from it.
        assertTrue(((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).isSelected());
        // From Remote Tone at index 2, Next plays Live Radio at index 3.
        activity.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Live Radio", host.<AudioService>service(AudioService.class.getName()).getNowPlayingText());
    }

    @Test
    public void stopSavesAndRestartLoadsBack() throws Exception
    {
        ActivityController<Audio535940> controller = host.launch(null);
        // With the file gone, its presence after stop shows that stopping wrote it.
        context.deleteFile(FILE);
        controller.pause().stop();
        host.settle();
        assertTrue(context.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, status());
        editSavedFile("Restarted", 0);
        controller.restart().resume();
        // The restarted activity loads the list on the manager's worker, so the test waits for the
        // loaded title instead of asserting at once.
        host.runUntil("the loaded list", () -> "Restarted".equals(titles(controller.get()).get(0)));
    }

    @Test
    public void anUnreachableRemotePlaylistStillGivesTheOtherTracks()
    {
        // With no server, the remote playlist cannot be read and only the four listed tracks
        // remain.
        Host.withServer(-1, () -> assertEquals(Arrays.asList("Tone A", "Tone B", "Remote Tone", "Live Radio"),
                                               titles(host.launch())));
    }

    @Test
    public void cancelStopsARunningExpand()
    {
        Audio535940 activity = host.launch();
        // At 100 bytes per second the expand is still running when the cancel arrives; one step
        // delivers the refresh's start first.
        Host.withServer(100, () -> {
            shadowOf(activity).clickMenuItem(R.id.refresh);
            host.step();
            context.startService(new Intent("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.action.CANCEL",
                                            null, context, Audio535940_PlaylistManager.class));
            host.runUntil("the cancelled status", () -> status() == PlaylistStatus.CANCELLED_EXPANDING);
        });
    }

    @Test
    public void fileStoreSaveThenLoadGivesTheSamePlaylist() throws Exception
    {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "list";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.setTracks(new String[]{"a.wav", "http://host/b.mp3"}, new String[]{"A", "B"},
                          new String[]{"first", "second"}, new String[]{"file", "live"});
        Playlist original = builder.build();
        // The artist is set after building, so the round trip must carry a field changed on the
        // item itself.
        original.items.get(0).artist = "Band";
        original.setCurrentIndex(1);
        new Playlist.FileStore(original).save(context, "copy.json");

        Playlist copy = new Playlist(loadNamed("copy.json"), context);
        assertEquals("Band", copy.getItem(0).artist);
        assertEquals("second", copy.getItem(1).description);
        assertEquals("http://host/b.mp3", copy.getUri(1));
        assertEquals(original.shuffleOrder, copy.shuffleOrder);
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertTrue(copy.isSameAs(original));
        // The type "live" given to the second track marks it as a live stream.
        assertTrue(copy.getItem(1).type.isLiveStream());
    }

    private Playlist.FileStore loadNamed(String name) throws Exception
    {
        Playlist.FileStore store = new Playlist.FileStore();
        store.load(context, name);
        return store;
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws Exception
    {
        loadNamed("missing.json");
    }

    @Test
    public void loadAgeRule() throws Exception
    {
        Playlist.Builder builder = new Playlist.Builder("aged", "Aged");
        new Playlist.FileStore(builder.build()).save(context, FILE);
        // The timestamp moves an hour ahead of now.
        editSavedFile(null, -60 * 60 * 1000L);
        // A timestamp in the future is stale, unless the age is not checked (0).
        assertEquals(PlaylistStatus.STALE, loadWithMaxAge(86400000L));
        assertEquals(PlaylistStatus.FRESH, loadWithMaxAge(0L));
        // A 25-hour-old file is past the 86400000 ms (24-hour) limit, yet still fresh when the
        // limit is 0.
        editSavedFile(null, 25 * 60 * 60 * 1000L);
        assertEquals(PlaylistStatus.STALE, loadWithMaxAge(86400000L));
        assertEquals(PlaylistStatus.FRESH, loadWithMaxAge(0L));
    }

    private PlaylistStatus loadWithMaxAge(long maxAge)
    {
        // The LOAD action names both the file and the maximum age, so the test sets the age rule
        // without the activity.
        Intent load = new Intent("com.dordalio.songs.ikhits.Audio535940.PlaylistManager.action.LOAD",
                                 null, context, Audio535940_PlaylistManager.class);
        load.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.FILENAME", FILE);
        load.putExtra("com.dordalio.songs.ikhits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        context.startService(load);
        host.runUntil("the load", () -> (status() == PlaylistStatus.FRESH) || (status() == PlaylistStatus.STALE));
        PlaylistStatus result = status();
        // Clearing the manager's preferences removes the status, so the next call's wait cannot be
        // met by this call's result.
        context.getSharedPreferences("com.dordalio.songs.ikhits.Audio535940.PlaylistManager", Context.MODE_PRIVATE)
               .edit().clear().commit();
        // Lets the load's service finish before the next call starts another.
        host.settle();
        return result;
    }

    @Test
    public void setTracksBuildsANonExpandableListAtOnce()
    {
        Playlist.Builder builder = new Playlist.Builder("fixed", "Fixed");
        // The "playlist" track stays a single PLAYLIST item: building does not expand it, so the
        // list has two items and no current index (-1).
        Playlist playlist = builder.setTracks(new String[]{"a.wav", "http://localhost:8765/files/more.m3u"},
                                              new String[]{"A", "More"}, new String[]{"", ""},
                                              new String[]{"file", "playlist"}).build();
        assertEquals(2, playlist.size());
        assertEquals(AudioItem.Type.PLAYLIST, playlist.getItem(1).type);
        assertEquals(-1, playlist.getCurrentIndex());
        // An index past the end gives null instead of throwing.
        assertNull(playlist.getItem(2));
    }
}

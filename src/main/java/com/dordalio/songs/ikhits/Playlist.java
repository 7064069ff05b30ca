/*
 * Holds an ordered list of audio tracks and the index of the current one, and moves through them
 * in list order or in a shuffled order while honouring the repeat mode. Builder assembles a
 * playlist from parallel arrays of uris, titles, descriptions and types, fetching M3U playlists
 * over HTTP and splicing their entries in. FileStore turns a playlist into JSON, writes it to the
 * app's private files and reads it back, after which the FileStore constructor of Playlist
 * rebuilds it. next, previous and the index helpers map between an item's index and its position
 * in play order through shuffleOrder, which must match items in size for shuffling to apply.
 */
package com.dordalio.songs.ikhits;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, shuffle and repeat modes.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    public enum Advance { MANUAL, AUTOMATIC }

    /** Asset tracks of the app's lists lie in this folder of the assets. */
    static final String ASSET_FOLDER = "audio";

    /**
     * Shared by all playlists and created lazily by ensureInitialized, so shuffle calls that
     * first.
     */
    private static Random random;

    public String id;
    public String name;
    public String title;
    public String creator;
    public String description;
    public String artwork;
    public String folder;
    /**
     * items and shuffleOrder are kept the same length; shuffleOrder holds item indices in play
     * order.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public List<Integer> shuffleOrder = new ArrayList<Integer>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public Builder.Source source = Builder.Source.RESOURCES;
    public String ownerClassName;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * May hold an out-of-range value after loading; the getters below treat any such value as no
     * current track.
     */
    private int currentIndex = -1;

    private Playlist()
    {
    }

    /** Rebuilds the playlist that store loaded. */
    public Playlist(FileStore store, Context context)
    {
        JSONObject data = store.data;
        id = data.optString("id", null);
        name = data.optString("name", null);
        title = data.optString("title", null);
        creator = data.optString("creator", null);
        description = data.optString("description", null);
        artwork = data.optString("artwork", null);
        folder = data.optString("folder", null);
        ownerClassName = data.optString("ownerClassName", null);
        // valueOf throws IllegalArgumentException for an unknown saved name; a missing key keeps
        // the field's default.
        shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(data.optString("repeatMode", repeatMode.name()));
        source = Builder.Source.valueOf(data.optString("source", source.name()));
        JSONArray tracks = data.optJSONArray("items");
        for (int i = 0; (tracks != null) && (i < tracks.length()); i++) {
            JSONObject track = tracks.optJSONObject(i);
            // Fields saved as null are absent from the JSON, since put with a null value removes
            // the key, so optString returns null for them again.
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                                           track.optString("description", null),
                                           AudioItem.Type.valueOf(track.optString("type", "FILE")));
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        JSONArray order = data.optJSONArray("shuffleOrder");
        for (int i = 0; (order != null) && (i < order.length()); i++) {
            shuffleOrder.add(order.optInt(i));
        }
        // A saved order that does not match the item count, such as 3 entries for 4 tracks, is
        // replaced by the identity order [0, 1, 2, 3].
        if (shuffleOrder.size() != items.size()) {
            resetOrder();
        }
        // Read as stored; getCurrentIndex returns -1 if it lies outside the loaded items.
        currentIndex = data.optInt("currentIndex", -1);
    }

    /** Sets up the shared random source once. */
    static synchronized void ensureInitialized()
    {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the app's track list holds a remote playlist that expanding resolves. */
    public static boolean isExpandable(Context context)
    {
        // Looks only at the track type names in the resources; nothing is fetched here.
        for (String type : context.getResources().getStringArray(R.array.Audio535940_track_types)) {
            if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index)
    {
        // An invalid index, such as 5 in a 5-track list, clears the current track to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        return isValidIndex(index) && (index == currentIndex);
    }

    public boolean isSameAs(Playlist other)
    {
        // Only ids are compared, so two playlists with null ids count as the same.
        return (other != null) && ObjectUtils.areEqual(id, other.id);
    }

    /**
     * Moves to the next track in play order and returns its index. ONE_TRACK repeats the current
     * track when a track ends (AUTOMATIC); at the end ALL_TRACKS wraps, otherwise -1 is returned
     * and the current track stays.
     */
    public int next(Advance advance)
    {
        if (items.isEmpty()) return -1;
        int current = getCurrentIndex();
        // With ONE_TRACK, a track that ends on its own replays the same index, while a MANUAL skip
        // still moves on.
        if ((advance == Advance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && (current != -1)) {
            return current;
        }
        // Example with 4 items in SHUFFLE, order [2, 0, 3, 1] and current 3: positionOf(3) is 2,
        // so position is 3 and indexAt gives 1. From current 1 the position becomes 4, past the
        // end, so ALL_TRACKS restarts at index 2 and other modes return -1. With no current track,
        // play starts at the first position.
        int position = (current == -1) ? 0 : positionOf(current) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order; at the start ALL_TRACKS wraps, otherwise -1. */
    public int previous()
    {
        if (items.isEmpty()) return -1;
        int current = getCurrentIndex();
        // With no current track the first position is used rather than wrapping to the last;
        // ONE_TRACK has no effect here.
        int position = (current == -1) ? 0 : positionOf(current) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return -1;
            // Wraps to the last play position, which is index 1 for the order [2, 0, 3, 1].
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /** Draws a new play order for SHUFFLE. */
    public void shuffle()
    {
        ensureInitialized();
        // Starting from the identity order means the shuffled list holds each index exactly once.
        resetOrder();
        Collections.shuffle(shuffleOrder, random);
    }

    private void resetOrder()
    {
        shuffleOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
    }

    private boolean usesShuffleOrder()
    {
        // When the order is out of step with items, play order falls back to list order instead of
        // indexing past the end.
        return (shuffleMode == ShuffleMode.SHUFFLE) && (shuffleOrder != null)
                && (shuffleOrder.size() == items.size());
    }

    private int positionOf(int index)
    {
        // indexOf gives -1 for an index missing from the order, which next turns into position 0.
        return usesShuffleOrder() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position)
    {
        return usesShuffleOrder() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the app's track arrays; addTracks also resolves remote playlists.
     */
    public static class Builder
    {
        public enum Source { RESOURCES }

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String name;
        public Source source = Source.RESOURCES;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String title;
        public String creator;
        public String description;
        public String artwork;
        /**
         * Volatile so that cancel from another thread is seen by a running addTracks or
         * fetchPlaylist.
         */
        public volatile State state = State.PENDING;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        /**
         * Uses the activity title string for both name and title; id stays null.
         */
        public Builder(Context context)
        {
            Resources resources = context.getResources();
            name = resources.getString(R.string.Audio535940_activity_title);
            title = name;
        }

        public Builder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /** Takes the tracks as they are, without fetching anything. */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Replaces whatever addTracks or an earlier setTracks collected.
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                // The files array sets the track count; missing titles, descriptions or types come
                // through at as "".
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                         AudioItem.Type.fromName(at(types, i))));
            }
            return this;
        }

        /**
         * Adds the tracks, putting the entries of each remote playlist in its place. A playlist
         * that cannot be fetched adds nothing.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Unlike setTracks, this appends to the tracks already collected.
            state = State.RUNNING;
            // A cancel stops the loop after the current entry; tracks added so far are kept.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                AudioItem item = new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                               AudioItem.Type.fromName(at(types, i)));
                // Only playlist entries whose uri is a URL are fetched; all other entries are
                // added as they are.
                if ((item.type == AudioItem.Type.PLAYLIST) && item.isUrl()) {
                    try {
                        tracks.addAll(fetchPlaylist(item));
                    } catch (IOException e) {
                        // A failed fetch is printed and skipped, so the remaining entries are
                        // still added.
                        e.printStackTrace();
                    }
                } else {
                    tracks.add(item);
                }
            }
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.creator = creator;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.folder = ASSET_FOLDER;
            playlist.source = source;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Copies the list so that later addTracks calls on this builder do not change the
            // built playlist.
            playlist.items = new ArrayList<AudioItem>(tracks);
            // shuffle also sets up the shared Random; either branch leaves shuffleOrder the same
            // size as items.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            } else {
                playlist.resetOrder();
            }
            // A cancelled builder still returns a playlist with the tracks it holds, but its state
            // stays CANCELLED.
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return playlist;
        }

        public void cancel()
        {
            state = State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        private static String at(String[] values, int index)
        {
            // A null or shorter array yields "" for the missing position.
            return ((values != null) && (index < values.length)) ? values[index] : "";
        }

        /** Reads an M3U playlist: "#EXTINF:seconds,title" lines, then one uri a line. */
        private List<AudioItem> fetchPlaylist(AudioItem playlistItem) throws IOException
        {
            List<AudioItem> entries = new ArrayList<AudioItem>();
            URL base = new URL(playlistItem.uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // A non-200 status throws, and addTracks then adds nothing for this playlist.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + base);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                String entryTitle = null;
                boolean live = false;
                // A cancel stops reading, and the entries parsed so far are returned.
                while (((line = reader.readLine()) != null) && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // 8 is the length of "#EXTINF:". For "#EXTINF:-1,Radio One", seconds is
                        // "-1", which marks a live stream, and the title is "Radio One".
                        String seconds = line.substring(8, (comma >= 0) ? comma : line.length()).trim();
                        live = seconds.startsWith("-");
                        entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        // Relative lines resolve against the playlist URL, so a line "song.mp3"
                        // points into the same folder as the playlist file.
                        String uri = new URL(base, line).toString();
                        String shownTitle = ((entryTitle != null) && (entryTitle.length() > 0))
                                ? entryTitle : AudioItem.fileNameOf(uri);
                        // Each entry's description is the parent playlist's title.
                        entries.add(new AudioItem(uri, shownTitle, playlistItem.title,
                                                  live ? AudioItem.Type.LIVE : AudioItem.Type.FILE));
                        // The #EXTINF data applies only to the next uri line, so it is cleared
                        // here.
                        entryTitle = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return entries;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and loads it back.
     */
    public static class FileStore
    {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that another thread can cancel a running load.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Filled by the Playlist constructor of this class or by a successful load; the
         * Playlist(FileStore, Context) constructor reads it.
         */
        JSONObject data;

        public FileStore()
        {
        }

        public FileStore(Playlist playlist)
        {
            try {
                data = new JSONObject();
                // Null fields drop out of the JSON, and currentIndex is stored already checked, as
                // -1 when there is no current track.
                data.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                    .put("creator", playlist.creator).put("description", playlist.description)
                    .put("artwork", playlist.artwork).put("folder", playlist.folder)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("source", playlist.source.name())
                    .put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                data.put("items", tracks);
                // Saving shuffleOrder keeps a shuffled play order across a reload.
                data.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /** Reads filename from the files dir; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException
        {
            // A store cancelled before loading returns at once, leaving data as it was.
            if (isCancelled()) return;
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // A cancel during reading ends the loop, and the check after it then returns
                // without parsing.
                while (((count = in.read(buffer)) > 0) && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            } catch (FileNotFoundException e) {
                state = State.FAILED;
                throw e;
            }
            if (isCancelled()) return;
            try {
                data = new JSONObject(bytes.toString("UTF-8"));
                // timestamp is required, so a file without it fails as unreadable just like
                // malformed JSON.
                timestamp = data.getLong("timestamp");
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException
        {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The timestamp goes into data before writing, and load later requires it.
                timestamp = System.currentTimeMillis();
                data.put("timestamp", timestamp);
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }
}

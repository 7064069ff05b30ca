/*
 * Keeps the cache's entries in a LinkedHashMap in the order they were first added. Every new entry
 * goes through entry(), which calls trim, so the map never holds more than capacity entries, and
 * trim deletes the files of the entries it drops. Reads and writes of the map lock on the
 * instance. setItemState tells statusListener outside the lock. The map is saved with toJson and
 * restored with fromJson.
 */
package com.dordalio.songs.ikhits;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of remote tracks, by uri, oldest first. Past its capacity the oldest entry is
 * dropped and its file deleted.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, trim drops any entry as soon as it is created, so setters called on EMPTY
     * leave nothing behind.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-private and set from outside. It is null for maps made by fromJson, so their trims
     * delete files without notice.
     */
    DeleteListener deleteListener;
    /**
     * Read without the lock in setItemState, so it is called outside the map's monitor.
     */
    AudioCacheController.CacheStatusListener statusListener;

    private final int capacity;
    /**
     * Updating an existing key does not move it, so "oldest" means first added, not least recently
     * used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key)
    {
        return (key != null) && items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) && item.downloaded;
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        // Never returns null: an unknown or null key gives CacheItem.empty().
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getState(String key)
    {
        return getItem(key).state;
    }

    public String getFileName(String key)
    {
        String fileName = getItem(key).fileName;
        return (fileName != null) ? fileName : "";
    }

    /** The entry's file in the cache directory, "" when it has none. */
    public String getPath(String key)
    {
        String fileName = getFileName(key);
        // For example, an entry with file name a.mp3 gives the path a.mp3 inside getDirectory().
        return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** The cache directory on external storage. */
    public String getDirectory()
    {
        // The path is fixed under the external storage root and does not depend on the entry.
        return new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.dordalio.songs.ikhits/audio_cache").getPath();
    }

    /** The uri's file name, made unique among the entries' files. */
    public synchronized String createFileName(String key)
    {
        // For example, a key ending in "my song.mp3?x=1" gives "my song.mp3", then "my_song.mp3".
        // If another key holds that name, the loop tries "1_my_song.mp3", then "2_my_song.mp3",
        // and so on.
        String base = AudioItem.fileNameOf(key).replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.length() == 0) base = "audio";
        String name = base;
        // The loop ends because the map holds finitely many names. The key's own current name is
        // not counted as taken, so asking again for the same key returns the same name.
        for (int n = 1; isFileNameTaken(key, name); n++) {
            name = n + "_" + base;
        }
        return name;
    }

    private boolean isFileNameTaken(String key, String name)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Entries with a null file name never clash.
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().fileName)) return true;
        }
        return false;
    }

    public synchronized void setFileName(String key, String fileName)
    {
        // Like the other setters, this creates a missing entry, which can trim the oldest one.
        entry(key).fileName = fileName;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        entry(key).downloaded = cached;
    }

    public synchronized void setItemSize(String key, int size)
    {
        entry(key).size = size;
    }

    public void setItemState(String key, CacheItem.Status status)
    {
        synchronized (this) {
            // Only the state change is made under the lock. The listener runs after the lock is
            // released, so it can call back into the map.
            entry(key).state = status;
        }
        AudioCacheController.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Stores the play position of an entry the map holds, with its state. */
    public void setItemStateAt(String key, int position, CacheItem.Status status)
    {
        synchronized (this) {
            // A key the map does not hold is ignored: no entry is created, no state is set and no
            // listener is told.
            if (!contains(key)) return;
            items.get(key).position = position;
        }
        setItemState(key, status);
    }

    /** Takes the entries of other that this map does not hold. */
    public void merge(AudioCacheMap other)
    {
        if ((other == null) || (other == this)) return;
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // Takes a snapshot under the other map's lock, then locks this map. Both locks are never
        // held at once, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    // The same CacheItem objects are shared with the other map, not copied. Added
                    // entries count as newest, so trim drops this map's own oldest entries first.
                    // For example, with capacity 2, {A} merged with {B, C} becomes {B, C}, and A's
                    // file is deleted.
                    items.put(entry.getKey(), entry.getValue());
                    trim();
                }
            }
        }
    }

    private CacheItem entry(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // The new entry is last in order, so it survives trim unless the capacity is 0. In
            // that case it is dropped and the caller updates an item the map no longer holds.
            trim();
        }
        return item;
    }

    /** Drops the oldest entries past the capacity and deletes their files. */
    private void trim()
    {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Removes through the iterator, from the oldest entry on, which keeps the map's iteration
        // valid while shrinking it.
        while ((items.size() > capacity) && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            String fileName = entry.getValue().fileName;
            if ((fileName != null) && (fileName.length() > 0)) {
                File file = new File(getDirectory(), fileName);
                // A file that is already gone counts as a successful delete. Entries without a
                // file name are dropped without any delete or listener call.
                boolean success = !file.exists() || file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }

    synchronized String toJson() throws JSONException
    {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is stored by its enum name, which fromJson turns back with Status.valueOf.
            entries.put(new JSONObject().put("key", entry.getKey()).put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("fileName", item.fileName)
                    .put("position", item.position).put("size", item.size));
        }
        return new JSONObject().put("items", entries).toString();
    }

    static AudioCacheMap fromJson(String json, int capacity) throws JSONException
    {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        // A missing "items" array or an entry without "key" throws JSONException.
        JSONArray entries = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Entries are added through entry(), so they are trimmed as they load. If the JSON
            // repeats a key, the later values overwrite the first entry's fields but keep its
            // position in the order.
            CacheItem item = map.entry(entry.getString("key"));
            // An unknown state name throws IllegalArgumentException; a missing one becomes NONE.
            item.state = CacheItem.Status.valueOf(entry.optString("state", "NONE"));
            item.downloaded = entry.optBoolean("downloaded");
            item.fileName = entry.optString("fileName", null);
            item.position = entry.optInt("position");
            item.size = entry.optInt("size");
        }
        return map;
    }
}

/*
 * Tracks the audio cache's entries in an access-ordered LinkedHashMap bounded by a capacity, so
 * the map itself decides which downloaded file to drop. Setters add an entry on first use through
 * track and notify statusListener on state changes. save and load turn the whole map into one text
 * file and back, and merge folds one map into another. Eviction hands the entry's file to a
 * FileDeleteTask, which reports back to evictionListener.
 */
package com.elrizo.britneyspears;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by URL, at most capacity of them: adding one more evicts the least
 * recently used entry and deletes its file. Methods lock the map, as loaders and savers read it
 * off the main thread.
 */
public class AudioCacheMap {
    public interface CacheEvictionListener {
        void onEvicted(String key, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder in the app's own storage that downloads go to, set by AudioCacheService.onCreate.
     */
    static String directory;

    CacheEvictionListener evictionListener;
    /**
     * This listener is called inside setProgressAndState, on the caller's thread and while this
     * map's lock is held.
     */
    StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheEvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // The map uses access order: get moves an entry to the end, so getItem and the is and get
        // methods built on it count as uses. containsKey and iteration do not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every put and removes at most one entry. With capacity 2, adding
                // a third key drops the key used least recently and deletes its file if it has a
                // path.
                if (size() <= capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void evict(final String key, final String filePath) {
        // An entry with an empty path has no file, so it goes without a deletion and without a
        // listener call.
        if (filePath.length() > 0) {
            new FileDeleteTask(success -> {
                if (evictionListener != null) {
                    evictionListener.onEvicted(key, filePath, success);
                }
            }).execute(filePath);
        }
    }

    /**
     * The entry for key, added when there is none.
     */
    private CacheItem track(String key) {
        // This method is not synchronized itself: callers hold the lock, or own the map alone as
        // load does.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The entry for key, or a new empty one (not added) when key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so reading an untracked key leaves the map unchanged.
        return ((item != null) ? item : CacheItem.empty());
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the directory, named after the URL's last segment; the URL's hash keeps tracks of
     * the same name apart.
     */
    public String makeFilePath(String key) {
        // Example: for key "a/my song.mp3" the name is "my_song.mp3", and the path is the
        // directory plus the key's hashCode in hex, "_" and that name. A key without "/" uses the
        // whole key as the name.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    public synchronized void setCached(String key, boolean cached) {
        track(key).cached = cached;
    }

    public synchronized void setFilePath(String key, String filePath) {
        track(key).filePath = filePath;
    }

    public synchronized void setProgress(String key, int progress) {
        track(key).progress = progress;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        // Keeps the entry's current progress and changes only the state; the listener is still
        // notified.
        setProgressAndState(key, track(key).progress, state);
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = track(key);
        item.progress = progress;
        item.state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Takes the other map's entries that this one lacks.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Existing keys win. The entries taken are the same CacheItem objects, not copies,
                // and each put may evict at capacity.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the app's file of that name: a line per entry, least recently used first, with key,
     * state, cached, progress and path apart by tabs.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            // Iteration does not change the access order, so saving leaves the eviction order as
            // it was.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.state + "\t" + item.cached + "\t" + item.progress + "\t" + item.filePath + "\n");
            }
        }
    }

    /**
     * Reads what save wrote; FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The limit of 5 keeps any tab in the path inside the last field.
                String[] fields = line.split("\t", 5);
                // Lines are re-added in file order, which restores the saved recency. A file with
                // more lines than the default size evicts its first lines while loading, deleting
                // their files when they have a path.
                CacheItem item = map.track(fields[0]);
                item.state = CacheItem.CacheState.valueOf(fields[1]);
                item.cached = Boolean.parseBoolean(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.filePath = fields[4];
            }
        } catch (RuntimeException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }
}

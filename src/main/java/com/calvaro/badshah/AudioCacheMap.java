/*
 * Holds cache items in a LinkedHashMap in insertion order and caps their number, deleting the file
 * of each item it evicts. Setters create a missing item on first use, so any write can add a key
 * and push out the eldest; getters never add one and return a blank item for unknown keys. Items
 * round-trip through a JSON file with save and load, and another map's items can be merged in.
 */
package com.calvaro.badshah;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, keyed by the audio's URI, eldest first. Every access takes this
 * map's lock, because the saver and the updater use a map on their own threads.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-private and null by default; when set, setStatus calls it while holding this map's
     * lock.
     */
    StatusListener statusListener;
    /**
     * Told of each evicted item whose file existed, with whether the delete worked; may be null.
     */
    MapListener mapListener;

    private final LinkedHashMap<String, CacheItem> items;

    /**
     * An item added past maxSize drops the eldest one, and deletes that one's file.
     */
    public AudioCacheMap(final int maxSize, MapListener listener) {
        this.mapListener = listener;
        // Insertion order, not access order: reads never move an entry, so the eldest is the key
        // added first.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each put of a new key: with maxSize 2, adding a third key evicts
                // the first, and EMPTY, with maxSize 0, keeps no key at all.
                if (size() <= maxSize) {
                    return false;
                }
                String path = eldest.getValue().path;
                File file = new File(path);
                // An empty path or a missing file skips the delete and the report, but the entry
                // is still removed.
                if (path.length() > 0 && file.exists()) {
                    boolean deleted = file.delete();
                    if (mapListener != null) {
                        mapListener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Adding a new key may evict the eldest entry, or with maxSize 0 the new item itself, and then
     * the caller's write lands on an item no longer in the map.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * The size is written first, so a StatusListener already sees it; the nested setStatus reuses
     * the lock this thread holds.
     */
    public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        item(key).size = size;
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * The stored path while the item is cached and its file exists, else "".
     */
    public synchronized String getFilePath(String key) {
        String path = getPath(key);
        return isCached(key) && new File(path).exists() ? path : "";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A name-based UUID of the URI keeps different URIs apart; the URI's extension is kept.
     */
    public String makePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), extension.isEmpty() ? name : name + "." + extension).getAbsolutePath();
    }

    /**
     * Every item of other replaces the one with the same key here.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        // Copies other's entries under its lock and only then takes this one, so the two locks are
        // never held together. The CacheItem objects end up shared by both maps, not copied.
        synchronized (other) {
            newer = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // A replaced key keeps its place in the order; a new key goes last and may evict the
            // eldest.
            items.putAll(newer);
        }
    }

    /**
     * Writes the items, eldest first, as a JSON array.
     */
    public synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Status is written by name and read back with valueOf, so renaming an enum
                // constant makes older files fail to load.
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("size", item.size).put("status", item.status.name())
                        .put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Adds the items that save wrote.
     */
    public synchronized void load(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Goes through item(), so known keys are updated in place, and loading more than
                // maxSize items evicts the eldest and deletes their files.
                CacheItem item = item(json.getString("key"));
                item.path = json.getString("path");
                item.size = json.getInt("size");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.downloaded = json.getBoolean("downloaded");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Malformed JSON, a missing field or an unknown status name all become IOException;
            // items read before the failure stay in the map.
            throw new IOException(e);
        }
    }
}

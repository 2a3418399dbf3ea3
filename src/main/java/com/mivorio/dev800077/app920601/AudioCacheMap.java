/*
 * Tracks the download cache's state per key, usually a URL, in a concurrent map of CacheItem
 * records, and persists them as one JSON object in a private app file. Setters create a record on
 * first use and tell statusListener the key's new state. Getters fall back to CacheItem.empty()
 * for null or unknown keys. File paths join the static shared directory with a record's stored
 * file name. load and save check a Cancellable as they go, and mergeFrom keeps this map's records
 * over the other map's.
 */
package com.mivorio.dev800077.app920601;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries by URL, kept as JSON in a file of the app's files. The audio files
 * lie in one directory, set by the cache service.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onDeleteResult(String file, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** Where the cached audio files are written. */
    static volatile String directory = "";

    /**
     * changed copies this into a local first, so a listener cleared between the null check and the
     * call cannot cause a null call.
     */
    public StatusListener statusListener;
    public MapListener mapListener;
    /**
     * ConcurrentHashMap rejects null keys, so every setter needs a non-null key or it throws
     * NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Returns the existing record or inserts a new CacheItem, so setters never write to null.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        StatusListener listener = statusListener;
        if (listener != null) {
            // get is non-null here because every caller has just called track with this key.
            listener.onStatusChanged(key, items.get(key).state);
        }
    }

    boolean isTracked(String key) {
        // The null check comes first because containsKey on a ConcurrentHashMap throws on null.
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Null or unknown keys give CacheItem.empty(), so getState and isCached never dereference
        // null.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    boolean isCached(String key) {
        return getItem(key).completed;
    }

    void setState(String key, CacheItem.CacheState state) {
        track(key).state = state;
        changed(key);
    }

    void setProgress(String key, int progress) {
        track(key).progress = progress;
        changed(key);
    }

    void setCompleted(String key, boolean completed) {
        track(key).completed = completed;
        changed(key);
    }

    /**
     * Only the last path segment is stored, and getFilePath joins it to the directory current at
     * lookup time. setPath does not notify statusListener.
     */
    void setPath(String key, String path) {
        track(key).fileName = new File(path).getName();
    }

    String getDirectory() {
        return directory;
    }

    /** The path in the cache of a URL's file, or of a file name of the cache. */
    String getFilePath(String keyOrFileName) {
        // A tracked key resolves to its stored file name, and anything else is used as a file name
        // as given. With directory "/c" and a tracked URL whose fileName is "a.mp3", the result is
        // "/c/a.mp3".
        return new File(directory, isTracked(keyOrFileName) ? items.get(keyOrFileName).fileName : keyOrFileName).getPath();
    }

    /** A new path in the cache directory for a URL's file, named after the URL. */
    String createPath(String uri) {
        // Everything after the last slash is kept, and any character outside letters, digits, dot,
        // underscore and hyphen becomes "_". So ".../my song.mp3" gives "my_song.mp3", and a URI
        // ending in "/" gives an empty name.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex hashCode prefix usually separates equal file names that come from different
        // URLs.
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** Takes in the other map's entries for URLs this map does not track. */
    void mergeFrom(AudioCacheMap other) {
        // Keys this map already has are kept. Records taken over are the other map's own CacheItem
        // objects, so both maps now share them.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    void load(Context context, String fileName, Cancellable cancel) throws IOException {
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // If cancelled mid-read, the loop stops and the partial text is still parsed below.
            for (int count; (count = in.read(buffer)) > 0 && !cancel.isCancelled(); ) {
                bytes.write(buffer, 0, count);
            }
            // An empty or truncated file fails to parse here and leaves as IOException through the
            // catch.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext() && !cancel.isCancelled(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown state name, and that
                // exception is not turned into IOException.
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.completed = entry.getBoolean("completed");
                item.fileName = entry.getString("fileName");
                item.progress = entry.getInt("progress");
                // Records are added to what the map already holds, and a key read from the file
                // replaces the same key.
                items.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            // The stream is closed in finally on success, on a parse error and on an unchecked
            // exception.
            in.close();
        }
    }

    void save(Context context, String fileName, Cancellable cancel) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // Cancelling returns before the file is opened, so the file already on disk stays
                // as it was.
                if (cancel.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                // Each record is written with the four names load reads back. With org.json, a
                // null fileName drops that name, and load's getString then fails for the record.
                json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                        .put("completed", item.completed).put("fileName", item.fileName).put("progress", item.progress));
            }
            // MODE_PRIVATE replaces the file's old contents with the new JSON.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}

package com.nordeto.jackkicmmusicofalbum;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An audio cache: the CacheItem of each track uri. It merges with another cache and is saved
 * in, and read from, a JSON file of each uri's path and cached flag.
 */
public class AudioCacheMap {

    /**
     * Told of each file that merge deletes, or fails to delete.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    DeleteListener deleteListener;

    // read by the saver's thread while the main thread changes it
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(final String key) {
        return items.containsKey(key);
    }

    /**
     * The entry of key, or an empty item when there is none.
     */
    CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    String getPath(final String key) {
        return getItem(key).path;
    }

    CacheItem.CacheStatus getStatus(final String key) {
        return getItem(key).status;
    }

    boolean isCached(final String key) {
        return getItem(key).cached;
    }

    void setStatus(final String key, final CacheItem.CacheStatus status) {
        final CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChange(key, status);
            }
        }
    }

    void setCached(final String key, final boolean cached) {
        entry(key).cached = cached;
    }

    void setPath(final String key, final String path) {
        entry(key).path = path;
    }

    void setProgress(final String key, final int progress) {
        entry(key).progress = progress;
    }

    private CacheItem entry(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The folder downloads are stored in: Music on external storage.
     */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * A path in getDirectory() whose name is made from the uri (the same for the same uri only)
     * and ends with the extension of the uri's last segment.
     */
    String createPath(final String uri) {
        final String segment = Uri.parse(uri).getLastPathSegment();
        final int dot = segment != null ? segment.lastIndexOf('.') : -1;
        final String extension = dot >= 0 ? segment.substring(dot) : "";
        final String name = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
        return new File(getDirectory(), name + extension).getAbsolutePath();
    }

    /**
     * Takes in the entries of other. A key only other holds is added. For a key both hold, other's
     * entry wins unless only this one is cached; when the losing entry was cached at another path,
     * its file is deleted and deleteListener is told.
     */
    void merge(final AudioCacheMap other) {
        for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String key = entry.getKey();
            final CacheItem theirs = entry.getValue();
            final CacheItem mine = items.get(key);
            if (mine != null && mine.cached && !theirs.cached) {
                continue;
            }
            items.put(key, theirs);
            if (mine != null && mine.cached && !mine.path.equals(theirs.path)) {
                final boolean deleted = new File(mine.path).delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(key, mine.path, deleted);
                }
            }
        }
    }

    /**
     * Writes the map as a JSON object: uri -> {"path": ..., "cached": ...}.
     */
    void write(final File file) throws IOException, JSONException {
        final JSONObject json = new JSONObject();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final JSONObject item = new JSONObject();
            item.put("path", entry.getValue().path);
            item.put("cached", entry.getValue().cached);
            json.put(entry.getKey(), item);
        }
        final Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(json.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * Reads a map written by write. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(final File file) throws IOException, JSONException {
        final StringBuilder text = new StringBuilder();
        final Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            final char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        final JSONObject json = new JSONObject(text.toString());
        final AudioCacheMap map = new AudioCacheMap(null);
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final JSONObject item = json.getJSONObject(key);
            map.setPath(key, item.getString("path"));
            map.setCached(key, item.getBoolean("cached"));
        }
        return map;
    }
}

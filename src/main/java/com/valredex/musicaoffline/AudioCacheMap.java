/*
 * Keeps per-key CacheItem records in a concurrent map, with getters that fall back to an empty
 * item and setters that create the item on first use. writeTo stores every item as one JSON object
 * in a private file, and readFrom rebuilds a map from it. Maps can be merged, and download paths
 * are built under a cache folder in the public Music directory.
 */
package com.valredex.musicaoffline;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items by key, kept in a cache file of the app's files directory as JSON. Each status
 * change is told to the status listener.
 */
public class AudioCacheMap {

    public interface ItemDeleteListener {
        void onItemDeleteResult(String key, String path, boolean result);
    }

    /**
     * A single shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public AudioCache.StatusListener statusListener;
    public ItemDeleteListener itemDeleteListener;
    /**
     * ConcurrentHashMap allows use from several threads without locking, but it rejects null keys,
     * so the setters, which have no null check, throw on a null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(ItemDeleteListener itemDeleteListener) {
        this.itemDeleteListener = itemDeleteListener;
    }

    public boolean isCached(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // An unknown or null key yields CacheItem.empty(), so the getters below never see a null
        // item.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        // The listener is told only on an actual change; setting the same status twice notifies
        // once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setPath(String key, String path) {
        item(key).filePath = path;
    }

    /**
     * The folder that downloaded tracks are kept in.
     */
    public String getDirectory() {
        // The folder is "cache" inside the shared public Music directory, not the app's private
        // storage.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "cache").getPath();
    }

    /**
     * Where a track is downloaded to: the cache folder, a name made from the whole address, and
     * the address's file name.
     */
    public String getTempPath(String key) {
        // The key's hash in hex keeps two addresses with the same file name apart; for example, a
        // hash of 255 and the name song.mp3 give "ff_song.mp3". A negative hash gives eight hex
        // digits.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + AudioCacheService.getFileName(key)).getPath();
    }

    /**
     * Takes in the other map's items, which win over this map's items of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The same CacheItem objects end up in both maps, so later changes through either map
        // affect both.
        items.putAll(other.items);
    }

    /**
     * Creates and stores an empty CacheItem on first use, so each setter has a record to write
     * into.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void writeTo(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Each key maps to an object with filePath, downloaded, progress and the status
                // enum's name.
                json.put(entry.getKey(), new JSONObject().put("filePath", item.filePath).put("downloaded", item.downloaded)
                        .put("progress", item.progress).put("status", item.status.name()));
            }
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            // Wrapped so that callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * Reads a cache file; a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            SetRingtoneService.copy(in, bytes);
            JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            // No listeners are attached, so building the map sends no status notifications.
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = map.item(key);
                // A missing field makes these getters throw JSONException.
                item.filePath = o.getString("filePath");
                item.downloaded = o.getBoolean("downloaded");
                item.progress = o.getInt("progress");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // caught below together with JSON errors.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Damaged cache file " + filename, e);
        }
    }
}

/*
 * Keeps per-URL download and playback state for cached audio tracks in one lock-guarded HashMap,
 * with JSON persistence. Mutators create a missing entry through obtain, and readers return copies
 * or defaults, so callers never hold a live CacheItem. A static folder set before use drives
 * generatePath, which picks a file name that is free both on disk and among the other entries.
 * read and write round-trip the same JSON keys, and write swaps in a temporary file under a
 * class-wide lock.
 */
package com.bradator.jordansandhupunjabisongs;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Thread-safe map from a track's URL (the key) to its {@link CacheItem}. Readers get copies of the
 * records; every change goes through the map. Listeners are called outside the map's lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /** A shared map that holds nothing; never give it listeners or entries. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Guards the writing of cache files, which the saver and the updater may do at once. */
    private static final Object FILE_LOCK = new Object();

    /** The folder downloads go to; set once by AudioCacheService.onCreate. */
    private static volatile String directory;

    /**
     * Volatile so a listener set on one thread is seen by setStatus on another without taking the
     * map's lock.
     */
    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    /**
     * Guarded by this object's monitor; every access is inside a synchronized method or block.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public static void setDirectory(File dir) {
        // Stored as an absolute path; it must be set before generatePath runs, because every
        // generated file is built under it.
        directory = dir.getAbsolutePath();
    }

    public static String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder named after the URL's last segment that no file and no other
     * entry uses yet: "song.wav", else "song-1.wav", "song-2.wav", ...
     */
    public synchronized String generatePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A name such as ".mp3" becomes "audio.mp3", so the base before the extension is never
        // empty.
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        // dot > 0 keeps a leading dot out of the split; a name like "track" has no extension, so
        // the candidates are "track-1", "track-2" and so on.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        File file = new File(directory, name);
        // The key's own entry does not count as a clash, but a file already on disk always does,
        // even one that belongs to this key.
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath(), url); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String path, String exceptKey) {
        // A linear scan over all entries, so generatePath costs the number of entries times the
        // number of candidates tried.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(exceptKey) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    /** The entry for the key, made when missing. Callers hold the lock. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // A new entry starts as CacheItem.empty(), the same default that getItem returns for
            // unknown keys.
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A field-by-field copy keeps callers from changing stored records; any field added to
     * CacheItem must also be added here, in toJson and in read.
     */
    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        copy.fileName = item.fileName;
        copy.path = item.path;
        copy.saved = item.saved;
        copy.status = item.status;
        copy.progress = item.progress;
        copy.playbackPosition = item.playbackPosition;
        return copy;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    /** Records the local file of the key; its name is the last part of the path. */
    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        item.path = path;
        // For example, the path "/data/cache/song-1.mp3" stores the file name "song-1.mp3".
        item.fileName = new File(path).getName();
    }

    /** The local file of the key, "" when it has none. */
    public synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        // A missing entry gives "", the value that isCached treats as having no local file.
        return item != null ? item.path : "";
    }

    /** Sets the downloaded flag ({@link CacheItem#saved}). */
    public synchronized void setFlag(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    /** The downloaded flag is set. */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /** The downloaded flag is set and there is a local path. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Both are required: a saved flag with an empty path, as read produces when "path" is
        // absent, counts as downloaded but not as cached.
        return item != null && item.saved && item.path.length() > 0;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** Sets the status; the status listener hears of it when it changed. */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            // The compare and the set happen under one lock, so two threads setting the same new
            // status trigger only one notification.
            changed = item.status != status;
            item.status = status;
        }
        // The field is read once into a local, so clearing it on another thread after the null
        // check cannot cause a NullPointerException.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int percentComplete) {
        obtain(key).progress = percentComplete;
    }

    public synchronized void setPlaybackPosition(String key, int ms) {
        obtain(key).playbackPosition = ms;
    }

    /** The saved playback position in milliseconds, 0 when there is none. */
    public synchronized int getPlaybackPosition(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.playbackPosition : 0;
    }

    /** Copies the entries of the other map whose keys this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself returns early, since it would add nothing.
        if (other == null || other == this) {
            return;
        }
        // Entries are copied under the other map's lock and inserted under this one's, so the two
        // locks are never held together and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> others = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                others.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                // Existing entries win: if both maps hold the same URL, this map's path, status
                // and position stay unchanged.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Synchronized so the snapshot is consistent; write calls this before taking FILE_LOCK, so the
     * map lock and the file lock are never nested.
     */
    private synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject record = new JSONObject();
            record.put("fileName", item.fileName);
            record.put("path", item.path);
            record.put("saved", item.saved);
            // Status is stored by its enum name, and read turns it back into a Status with
            // valueOf.
            record.put("status", item.status.name());
            record.put("progress", item.progress);
            record.put("playbackPosition", item.playbackPosition);
            json.put(entry.getKey(), record);
        }
        return json;
    }

    /**
     * Reads a map written by {@link #write(File)}.
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    public static AudioCacheMap read(File file) throws IOException, JSONException {
        byte[] bytes;
        InputStream in = new FileInputStream(file);
        try {
            // The array is sized from the file length up front; the loop repeats read until the
            // array is full or the stream ends.
            bytes = new byte[(int) file.length()];
            int offset = 0;
            int count;
            while (offset < bytes.length && (count = in.read(bytes, offset, bytes.length - offset)) > 0) {
                offset += count;
            }
        } finally {
            in.close();
        }

        // Decoded as UTF-8 to match the encoding used by write.
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        // The loaded map has no delete listener or status listener; whoever receives it must
        // attach them.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = CacheItem.empty();
            item.fileName = record.optString("fileName", "");
            item.path = record.optString("path", "");
            item.saved = record.optBoolean("saved", false);
            // Missing keys fall back to defaults, but valueOf needs the exact enum name that
            // toJson wrote.
            item.status = CacheItem.Status.valueOf(record.optString("status", CacheItem.Status.NONE.name()));
            item.progress = record.optInt("progress", 0);
            item.playbackPosition = record.optInt("playbackPosition", 0);
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Writes the map as JSON. The data goes to a temporary file first that then replaces the
     * file, so a failed write leaves the old file whole.
     */
    public void write(File file) throws IOException, JSONException {
        // The JSON is built before FILE_LOCK is taken, so writers only wait for one another during
        // the disk work.
        byte[] bytes = toJson().toString().getBytes("UTF-8");
        synchronized (FILE_LOCK) {
            // The temporary name is fixed for each target, so FILE_LOCK is what keeps two writers
            // from sharing one temporary file.
            File temp = new File(file.getPath() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // If the rename fails, the temporary copy is deleted so no stale ".tmp" file is left
            // behind, and the caller gets an IOException.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to replace " + file);
            }
        }
    }
}

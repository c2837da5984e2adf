package com.sytato.songs.fatnahits;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache: one CacheItem per track URI. It is read from and written to a file in the
 * app's private files by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and used from
 * the UI thread and background tasks alike, hence the synchronization.
 */
public class AudioCacheMap {

    /**
     * The owner's listener for deleted cache files. The map only keeps it for AudioCacheService,
     * which deletes files itself through FileDeleteTask.
     */
    interface DeleteListener {
        void onDeleted(String key, String fileName, boolean success);
    }

    /** Stands for "no map"; compared by reference. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    AudioCacheController.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for the key, made when it is missing.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A key not in the map gives an empty entry, which is not added.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Every status set is reported to statusListener, outside the lock.
     */
    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    synchronized void setPersisted(String key, boolean persisted) {
        item(key).persisted = persisted;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Only the file's name is kept; getPath puts it back in the cache directory.
     */
    synchronized void setPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    /**
     * "" when the key has no file.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() == 0)
            return "";
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Saved means persisted with a file name.
     */
    synchronized boolean isSaved(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persisted && item.fileName.length() > 0;
    }

    /**
     * The downloads' directory, in the app's files on external storage.
     */
    String getDirectory() {
        return new File(NetworkChecker.context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    /**
     * A path in the cache directory whose name is made from the whole URL, so two URLs never
     * share a file, and that keeps the URL's extension: "http://h/a/song.mp3?x=1" gives
     * "<uuid>.mp3".
     */
    String createPath(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = UUID.nameUUIDFromBytes(url.getBytes()).toString();
        if (extension.length() > 0)
            name += "." + extension;
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Takes every entry of the other map; an entry it has replaces this map's entry for the key.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Writes the map to the named file in the app's private files: the entry count, then per
     * entry its key, status name, persisted flag, file name and progress.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.persisted);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        }
    } // end save(Context, String)

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException; a damaged one
     * throws IOException or IllegalArgumentException (an unknown status name).
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.persisted = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
            }
        }
        return map;
    } // end load(Context, String)
}

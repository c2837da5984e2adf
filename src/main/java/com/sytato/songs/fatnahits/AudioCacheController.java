package com.sytato.songs.fatnahits;

import android.app.PendingIntent;

/**
 * What the screen asks of the download cache. Every key is a track URI.
 */
public interface AudioCacheController {

    /**
     * Told of each status set on an entry; fileName is the entry's key.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheStatus status);
    }

    boolean downloadFile(String url);

    boolean deleteFile(String key);

    void setPersisted(String key, boolean persisted);

    CacheItem getCacheItem(String key);

    void updateStatus(String key, CacheItem.CacheStatus status);

    void updateProgress(String key, int progress);

    boolean hasItem(String key);

    boolean isSaved(String key);

    String getCachedPath(String key);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent playIntent);
}

package com.sytato.songs.fatnahits;

/**
 * The cache entry of one track, kept by AudioCacheMap under the track's URI. fileName is the
 * name of the downloaded file inside the cache directory ("" while there is none).
 */
public class CacheItem {

    /**
     * Download and playback states. Receivers get the constant's name, so the names are a
     * contract.
     */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    CacheStatus status = CacheStatus.NONE;
    boolean persisted;
    String fileName = "";
    /** Saved playback progress of the track. */
    int progress;

    /**
     * A fresh entry with no status, file or progress.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}

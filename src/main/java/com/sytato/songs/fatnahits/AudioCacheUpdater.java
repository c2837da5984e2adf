package com.sytato.songs.fatnahits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY, PATH) as a persisted DOWNLOADED entry of the
 * cache file AUDIO_CACHE_FILENAME, which is not the service's current file, and saves that file.
 * The map registered under the name is used when there is one, otherwise the file is read (a
 * missing file starts empty). SAVED or ERROR goes out with every extra of the request, so KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT come back.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it enters the foreground before anything else.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sytato.songs.fatnahits.extra.KEY");
        String action = "com.sytato.songs.fatnahits.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra("com.sytato.songs.fatnahits.extra.PATH"));
            cacheMap.setPersisted(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.save(this, fileName);
        } catch (IOException | IllegalArgumentException e) {
            action = "com.sytato.songs.fatnahits.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent bc = new Intent(action);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
    }
}

package com.sytato.songs.fatnahits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered in AudioCacheService under FILENAME to that file, in the background,
 * and broadcasts SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground before anything else.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // No map registered under the name is an error, as is a file that cannot be written.
        String action = "com.sytato.songs.fatnahits.AudioCacheSaver.broadcast.ERROR";
        try {
            if (cacheMap != null) {
                cacheMap.save(this, fileName);
                action = "com.sytato.songs.fatnahits.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (IOException e) {
        }
        Intent bc = new Intent(action);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.sytato.songs.fatnahits.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
    }
}

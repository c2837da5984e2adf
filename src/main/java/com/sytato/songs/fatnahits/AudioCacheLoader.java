package com.sytato.songs.fatnahits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME in the background and registers the map under that name in
 * AudioCacheService before broadcasting LOADED; a missing file gives FILE_NOT_FOUND and an
 * unreadable one ERROR. Each broadcast carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.sytato.songs.fatnahits.extra.FILENAME");
        String action = "com.sytato.songs.fatnahits.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
        } catch (FileNotFoundException e) {
            action = "com.sytato.songs.fatnahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            action = "com.sytato.songs.fatnahits.AudioCacheLoader.broadcast.ERROR";
        }
        Intent bc = new Intent(action);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.sytato.songs.fatnahits.extra.FILENAME", fileName);
        bc.putExtra("com.sytato.songs.fatnahits.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.sytato.songs.fatnahits.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bc);
    }
}

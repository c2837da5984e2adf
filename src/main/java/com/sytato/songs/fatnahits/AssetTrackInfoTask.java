package com.sytato.songs.fatnahits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through the descriptor the activity opened, and closes it.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final Callback callback;

    AssetTrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override protected String[] doInBackground(AssetFileDescriptor... fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(fd[0].getFileDescriptor(), fd[0].getStartOffset(), fd[0].getLength());
            } catch (RuntimeException e) {
                // An asset the retriever can not read
                release(retriever);
                return null;
            }
            return readTags(retriever);
        } finally {
            try {
                fd[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    } // end doInBackground(AssetFileDescriptor...)

    @Override protected void onPostExecute(String[] tags) {
        deliver(callback, tags);
    }

}

package com.sytato.songs.fatnahits;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file track; the parameter is the file's path.
 */
final class FileTrackInfoTask extends TrackInfoTask<String, String[]> {

    private final Callback callback;

    FileTrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override protected String[] doInBackground(String... uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri[0]);
        } catch (RuntimeException e) {
            // A missing or unreadable file
            release(retriever);
            return null;
        }
        return readTags(retriever);
    } // end doInBackground(String...)

    @Override protected void onPostExecute(String[] tags) {
        deliver(callback, tags);
    }

}

package com.sytato.songs.fatnahits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup of a track's details, run off the UI thread. The activity keeps the running one so it
 * can cancel it; a cancelled task calls back nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Called on the UI thread once a track's tags are read. Missing tags are null.
     */
    interface Callback {

        void onTrackInfoLoaded(String title, String artist, String album, String year);

        void onTrackInfoFailed();

    }

    /**
     * Reads title, artist, album and year from a retriever whose source is set, then releases it.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[]{
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            release(retriever);
        }
    } // end readTags(MediaMetadataRetriever)

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the tags of readTags to the callback, or reports the failure when there are none.
     */
    static void deliver(Callback callback, String[] tags) {
        if (tags == null) {
            callback.onTrackInfoFailed();
        } else {
            callback.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
        }
    } // end deliver(Callback, String[])

}

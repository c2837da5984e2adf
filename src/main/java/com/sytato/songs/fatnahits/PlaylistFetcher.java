package com.sytato.songs.fatnahits;

/**
 * Holds the listener that PlaylistLoadCallback implements.
 */
final class PlaylistFetcher {

    /**
     * Receives the metadata fetched for an address, or the address and an error code. The codes
     * -3 and -1 mean that the address failed.
     */
    interface PlaylistListener {

        void onResult(TrackMetadata info);

        void onError(String url, int error);

    }

}

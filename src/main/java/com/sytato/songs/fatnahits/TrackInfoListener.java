package com.sytato.songs.fatnahits;

/**
 * Receives the details read for a track; TrackInfoCallback implements it. The argument may be
 * null when nothing could be read.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);

}

package com.sytato.songs.fatnahits;

/**
 * The details of a track that TrackInfoCallback shows besides the item's own title and
 * description.
 */
final class TrackInfo {

    String artist;
    String album;
    String year;

}

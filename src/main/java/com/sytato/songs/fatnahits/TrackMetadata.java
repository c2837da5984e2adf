package com.sytato.songs.fatnahits;

/**
 * The status of a live stream as its server reports it. The numbers are ints for the %d strings
 * of the track info dialog, and the song title is never null.
 */
final class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * Always the same instance: the activity tells "no metadata" by comparing with it.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

}

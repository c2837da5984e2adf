/*
 * Listener that copies fetched track details plus the item's title and description into the
 * owner's track-info fields, then refreshes the display and swaps dialog 3 for dialog 2.
 */
package com.sytato.songs.fatnahits;

/**
 * An implementation of TrackInfoListener designed to handle the events
 * that occur when track information is received or collected.
 */
final class TrackInfoCallback implements TrackInfoListener {

    final Audio535669 owner;
    final AudioItem item;
    
    TrackInfoCallback(Audio535669 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked rather than
        // kept from a previous track.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is cleared whatever the result.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.resetProgress();
        owner.showDialog(2);
    }

}

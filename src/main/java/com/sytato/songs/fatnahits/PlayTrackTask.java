/*
 * Runnable that swaps dialog 3 for dialog 2 on the owner, filling the track-info fields from the
 * item's title and description only.
 */
package com.sytato.songs.fatnahits;

final class PlayTrackTask implements Runnable {

    final Audio535669 owner;
    
    final AudioItem item; 
    
    PlayTrackTask(Audio535669 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.resetProgress();
        owner.trackInfoTitle = item.title;
        // Empty strings overwrite any artist, album, year and shoutcast values left from an
        // earlier track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoDisplay();
        owner.showingTrackInfo = true;
        owner.showDialog(2);        
    }

}

package com.sytato.songs.fatnahits;

/**
 * Passes the metadata fetched for an item on to the activity and remembers
 * the address that failed for the error codes -3 and -1.
 */
final class PlaylistLoadCallback implements PlaylistFetcher.PlaylistListener {

    final Audio535669 owner;
    
    final AudioItem item;
    
    PlaylistLoadCallback(Audio535669 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The item is passed along with the metadata so the activity knows which entry the result
     * belongs to.
     */
    @Override
    public final void onResult(TrackMetadata info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int error) {
        switch(error) {
        case -3:
        case -1:
            owner.lastBadUrl = url;
            break;
        // Every other error code is dropped, with no change to the owner.
        default:
            break;
        }
    }
}

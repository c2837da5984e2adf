package com.sytato.songs.fatnahits;

import android.widget.Toast;

/**
 * Handle the case where track information is NOT received or collected.
 */
final class TrackInfoErrorTask implements Runnable {

    final Audio535669 owner;
    
    TrackInfoErrorTask(Audio535669 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only dialog 3 is closed. The track fields and the title blink are left as they were,
        // unlike on the success paths.
        owner.removeDialog(3);
        // Show a toast message explaining the error.
        (Toast.makeText(owner, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG)).show();

    }

}

package com.sytato.songs.fatnahits;

import android.content.Context;

/**
 * Player settings of the app.
 */
public class PodcastPreferences {

    /**
     * The app has no setting for the player type, so tracks are always streamed.
     */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}

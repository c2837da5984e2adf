package com.sytato.songs.fatnahits;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ads, and the content ad
 * layout stays empty.
 */
final class AdManager {

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}

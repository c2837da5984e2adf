package com.sytato.songs.fatnahits;

import android.content.Context;

/**
 * The titles of the screens listed in activity_000_classes, from the parallel array
 * activity_000_titles.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The title of the screen at that index, or the app's name for an index outside the list. */
    static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}

package com.sytato.songs.fatnahits;

/**
 * The attribute arrays of the app's custom views, as aapt generates them in R.
 */
final class ViewAttrs {

    static final class styleable {
        /** aspectMatch, heightRatio, relativeTo, widthRatio: indices 0 to 3. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}

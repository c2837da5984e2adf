package com.sytato.songs.fatnahits;

/**
 * How the screen's tracks are played.
 */
public enum PlayerType {
    STREAM
}

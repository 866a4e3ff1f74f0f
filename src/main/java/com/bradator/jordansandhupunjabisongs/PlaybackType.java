package com.bradator.jordansandhupunjabisongs;

/**
 * How remote tracks are played.
 */
public enum PlaybackType {
    STREAM
}

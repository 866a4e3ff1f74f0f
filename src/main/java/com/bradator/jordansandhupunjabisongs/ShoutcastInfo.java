/*
 * An immutable snapshot of a Shoutcast server's listener counts, bitrate and current title, plus
 * one shared empty instance used for failed lookups.
 */
package com.bradator.jordansandhupunjabisongs;

/**
 * The figures a Shoutcast server gives in its /7.html page.
 */
final class ShoutcastInfo {
    /**
     * Holds all figures at 0 and an empty title; it is created once, so the identity comparison
     * that empty() relies on holds.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Nonzero while the server has a source (online). */
    final int status;
    /**
     * The figures are stored exactly as the server reported them, with no range checks.
     */
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String title;

    /** Arguments in the order of the page: currentlisteners,streamstatus,peaklisteners,... */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * The shared "no information" instance; callers compare against it by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song title now playing, never null. */
    String getTitle() {
        return title;
    }
}

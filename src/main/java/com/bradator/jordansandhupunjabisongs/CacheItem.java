package com.bradator.jordansandhupunjabisongs;

/**
 * The cache record of one track, kept by {@link AudioCacheMap} under the track's URL.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The name of the downloaded file inside the cache folder, "" when there is none. */
    public String fileName = "";
    /** The full local path of the downloaded file, "" when there is none. */
    public String path = "";
    /** Set when the file is downloaded and recorded as present. */
    public boolean saved;
    public Status status = Status.NONE;
    /** Download progress in percent. */
    public int progress;
    /** Where playback of the track resumes, in milliseconds. */
    public int playbackPosition;

    /**
     * A new record with no file, no flag and status NONE; a new instance every call, so callers may
     * change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

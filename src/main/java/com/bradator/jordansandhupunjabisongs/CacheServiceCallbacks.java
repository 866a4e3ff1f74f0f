package com.bradator.jordansandhupunjabisongs;

/**
 * The updates the cache service takes for a track's cache record, keyed by the track's URL.
 */
public interface CacheServiceCallbacks {
    void setItemProgress(String fromUri, int percentComplete);

    void setItemStatus(String fromUri, CacheItem.Status status);
}

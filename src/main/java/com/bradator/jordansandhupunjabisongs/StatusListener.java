/*
 * A callback for changes in a cache record's status, keyed by the record's key.
 */
package com.bradator.jordansandhupunjabisongs;

/**
 * Told when the status of a cache record changes. It may be called from any thread.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}

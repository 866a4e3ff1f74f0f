/*
 * Callback that receives the result of reading a track file's tags.
 */
package com.bradator.jordansandhupunjabisongs;

interface TrackTagsListener {
    /**
     * Called on the main thread with the file's tags, or null when the file could not be read or
     * has no tags.
     */
    void onTagsRead(TrackTags tags);
}

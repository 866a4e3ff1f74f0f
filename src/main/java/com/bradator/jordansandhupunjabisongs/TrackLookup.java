/*
 * Declares the callback through which a lookup of a stream's status reports failure codes and then
 * its result; the class itself only holds that interface.
 */
package com.bradator.jordansandhupunjabisongs;

/**
 * Lookup of a live stream's status from its server.
 */
final class TrackLookup {
    private TrackLookup() {
    }

    interface Listener {
        /**
         * Reports a failed lookup before its result: code -1 when the server could not be read,
         * -3 when its answer could not be parsed.
         */
        void onLookupStatus(String streamUrl, int code);

        /**
         * The stream's status, or ShoutcastInfo.empty() when the lookup failed.
         */
        void onLookupResult(ShoutcastInfo result);
    }
}

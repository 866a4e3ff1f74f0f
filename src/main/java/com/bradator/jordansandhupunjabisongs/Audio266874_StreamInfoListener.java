/*
 * Listener for a stream-info lookup started for one item. A result is passed with that item to the
 * activity's showTrackInfo. A status report only records the stream URL, and only when the stream
 * could not be read or parsed.
 */
package com.bradator.jordansandhupunjabisongs;

final class Audio266874_StreamInfoListener implements TrackLookup.Listener {
    final Audio266874 activity;
    final AudioItem item;

    Audio266874_StreamInfoListener(Audio266874 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLookupStatus(String streamUrl, int code) {
        // Only these two codes store the stream URL on the activity. Every other status code is
        // ignored.
        switch (code) {
            case ShoutcastInfoTask.STATUS_UNREADABLE:
            case ShoutcastInfoTask.STATUS_UNPARSABLE:
                // This case falls through to the default return, and the URL overwrites any
                // earlier value of lastFailedStreamUrl.
                activity.lastFailedStreamUrl = streamUrl;
            default:
                return;
        }
    }

    @Override
    public final void onLookupResult(ShoutcastInfo result) {
        // The result is handed back with the item captured when the lookup started.
        this.activity.showTrackInfo(this.item, result);
    }
}

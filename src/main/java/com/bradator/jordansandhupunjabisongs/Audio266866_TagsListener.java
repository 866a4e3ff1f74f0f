/*
 * Callback for a tag read on one item. It closes the progress dialog, fills the activity's shared
 * track-info fields from the item and the tags, then opens the track-info dialog. Null tags take
 * the same route with blank tag fields.
 */
package com.bradator.jordansandhupunjabisongs;

final class Audio266866_TagsListener implements TrackTagsListener {
    final Audio266866 activity;
    final AudioItem item;

    Audio266866_TagsListener(Audio266866 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags tags) {
        // The progress dialog is removed before the info dialog is shown.
        this.activity.removeDialog(Audio266866.DIALOG_PROGRESS_GETTING_TRACK_INFO);
        this.activity.pendingTask = null;
        // The title and description always come from the item captured at construction, never from
        // the tags.
        this.activity.trackInfoTitle = this.item.title;
        // Without tags, artist, album and year become empty strings, so nothing from a previously
        // shown track remains.
        if (tags != null) {
            activity.trackInfoArtist = tags.artist;
            activity.trackInfoAlbum = tags.album;
            activity.trackInfoYear = tags.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Tag results never carry stream info, so this field is always blanked on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // Resets the dialog's stored scroll offset so a newly shown track opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Runs after showingTrackInfo is set and before the info dialog is shown.
        activity.pendingItem = null;
        activity.showDialog(Audio266866.DIALOG_TRACK_INFO);
    }
}

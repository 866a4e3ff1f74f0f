/*
 * Runnable that closes the track-info progress dialog and opens the track-info dialog for one
 * captured item. It fills the activity's shared track-info fields from only the item's title and
 * description. It also clears the activity's pending task and pending item.
 */
package com.bradator.jordansandhupunjabisongs;

final class Audio266866_ShowInfoWithoutTags implements Runnable {
    final Audio266866 activity;
    final AudioItem item;

    Audio266866_ShowInfoWithoutTags(Audio266866 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the no-tags path: it fills the same fields as the tag callback but always leaves
        // artist, album and year blank.
        this.activity.removeDialog(Audio266866.DIALOG_PROGRESS_GETTING_TRACK_INFO);
        this.activity.pendingTask = null;
        // Unlike the tag callback, this runs before the fields are filled.
        this.activity.pendingItem = null;
        // The title comes from the item captured at construction, not from anything read from the
        // stream.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        // The stream-info field is blanked too, since this path has no lookup result to show.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Resets the stored scroll offset so the dialog does not reuse the previous track's value.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio266866.DIALOG_TRACK_INFO);
    }
}

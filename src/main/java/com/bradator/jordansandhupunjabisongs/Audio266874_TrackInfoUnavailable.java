/*
 * Runnable used when no track info can be had: it closes the activity's progress dialog and tells
 * the user with a toast.
 */
package com.bradator.jordansandhupunjabisongs;

import android.widget.Toast;

final class Audio266874_TrackInfoUnavailable implements Runnable {
    final Audio266874 activity;

    Audio266874_TrackInfoUnavailable(Audio266874 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and shows a long toast instead of the info dialog.
        this.activity.removeDialog(Audio266874.DIALOG_PROGRESS_GETTING_TRACK_INFO);
        // Unlike the success paths, this leaves the track-info fields, the pending task and the
        // pending item as they were.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.bradator.jordansandhupunjabisongs;

import android.widget.Toast;

final class Audio266874$19 implements Runnable {
	final Audio266874 this$0;

    Audio266874$19(Audio266874 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and shows a long toast (duration 1) instead of the info
        // dialog.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

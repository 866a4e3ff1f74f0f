package com.bradator.jordansandhupunjabisongs;

import android.widget.Toast;

final class Audio266866$19 implements Runnable {
	final Audio266866 this$0;

    Audio266866$19(Audio266866 activity) {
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

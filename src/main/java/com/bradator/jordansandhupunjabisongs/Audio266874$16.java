package com.bradator.jordansandhupunjabisongs;

final class Audio266874$16 implements TrackLookup.Listener {
	final Audio266874 this$0;
    final com.bradator.jordansandhupunjabisongs.AudioItem val$item;

    Audio266874$16(Audio266874 this$0, com.bradator.jordansandhupunjabisongs.AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onLookupStatus(String message, int code) {
        // Only codes -1 and -3 store the message on the activity. Every other status code is
        // ignored.
        switch (code) {
            case -1:
            case -3:
                this$0.lastFetchedHtml = message;
            default:
                return;
        }
    }

    @Override
    public final void onLookupResult(ShoutcastInfo result) {
        // The result is handed back with the item captured when the lookup started.
        Audio266874.access$3300(this.this$0, this.val$item, result);
    }
}

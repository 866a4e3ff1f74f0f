package com.bradator.jordansandhupunjabisongs;

final class Audio266866$18 implements Runnable {
	   final Audio266866 this$0;
    final com.bradator.jordansandhupunjabisongs.AudioItem val$item;

    Audio266866$18(Audio266866 this$0, com.bradator.jordansandhupunjabisongs.AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // This is the no-tags path: it fills the same fields as the tag callback but always leaves
        // artist, album and year blank.
        this.this$0.removeDialog(3);
        Audio266866.access$5300(this.this$0);
        // Unlike the tag callback, this runs before the fields are filled.
        Audio266866.access$5500(this.this$0);
    	this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio266866.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

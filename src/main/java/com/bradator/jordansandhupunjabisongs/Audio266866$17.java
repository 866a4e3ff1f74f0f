package com.bradator.jordansandhupunjabisongs;

final class Audio266866$17 implements TrackTagsListener {
	final Audio266866 this$0;
    final AudioItem val$item;

    Audio266866$17(Audio266866 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTagsRead(TrackTags tags) {
        // The progress dialog (3) is removed before the info dialog (2) is shown.
        this.this$0.removeDialog(3);
        Audio266866.access$5300(this.this$0);
    	this.this$0.trackInfoTitle = this.val$item.title;
        // Without tags, artist, album and year become empty strings, so nothing from a previously
        // shown track remains.
        if (tags != null) {
            this$0.trackInfoArtist = tags.artist;
            this$0.trackInfoAlbum = tags.album;
            this$0.trackInfoYear = tags.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Audio266866.access$5100(this$0);
        this$0.showingTrackInfo = true;
        // Runs after showingTrackInfo is set and before dialog 2 is shown.
        Audio266866.access$5500(this$0);
        this$0.showDialog(2);
    }
}

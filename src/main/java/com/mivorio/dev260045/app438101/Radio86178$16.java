/*
 * Fills the Radio86178 track-info fields for one AudioItem when a TrackInfo result arrives, then
 * replaces dialog 3 with dialog 2. Title and description come from the item; artist, album and
 * year come from the result, or are set to empty strings when the result is null, and the
 * shoutcast field is always cleared.
 */
package com.mivorio.dev260045.app438101;

final class Radio86178$16 implements TrackInfoListener {
    final Radio86178 this$0;
    final AudioItem val$item;

    Radio86178$16(Radio86178 radio86178, AudioItem audioItem) {
        this.this$0 = radio86178;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio86178.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio86178.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio86178.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}

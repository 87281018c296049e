/*
 * Runnable that shows track info for one AudioItem with no TrackInfo: it removes dialog 3, takes
 * title and description from the item, sets artist, album, year and shoutcast to empty strings,
 * and opens dialog 2. Unlike Radio86178$16, it calls access$5100 before these fields are set.
 */
package com.mivorio.dev260045.app438101;

final class Radio86178$17 implements Runnable {
    final Radio86178 this$0;
    final AudioItem val$item;

    Radio86178$17(Radio86178 radio86178, AudioItem audioItem) {
        this.this$0 = radio86178;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio86178.access$4900(this.this$0);
        Radio86178.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio86178.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

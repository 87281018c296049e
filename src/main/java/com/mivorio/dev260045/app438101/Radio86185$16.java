/*
 * Listener for the track info of one AudioItem. When info arrives it removes dialog 3, fills the
 * outer object's trackInfo fields from the item and the result, and shows dialog 2. A null result
 * leaves artist, album and year empty.
 */
package com.mivorio.dev260045.app438101;

final class Radio86185$16 implements TrackInfoListener {
    final Radio86185 outer;
    final AudioItem item;

    Radio86185$16(Radio86185 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.outer.removeDialog(3);
        Radio86185.access$4900(this.outer);

        this.outer.trackInfoTitle = this.item.title;

        // The title and description always come from the item; only artist, album and year depend
        // on the result.
        if (track != null) {
            this.outer.trackInfoArtist = track.artist;
            this.outer.trackInfoAlbum = track.album;
            this.outer.trackInfoYear = track.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";

        this.outer.trackInfoDescription = this.item.description;
        Radio86185.access$4700(this.outer);
        this.outer.showingTrackInfo = true;
        Radio86185.access$5100(this.outer);
        // Shown last, after every field has been filled.
        this.outer.showDialog(2);
    }
}

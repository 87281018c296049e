/*
 * Runnable for one AudioItem that removes dialog 3 and shows dialog 2 with only the item's title
 * and description, clearing artist, album, year and the Shoutcast field. Unlike the listener, it
 * calls access$5100 before filling the fields.
 */
package com.mivorio.dev260045.app438101;

final class Radio86185$17 implements Runnable {
    final Radio86185 outer;
    final AudioItem item;

    Radio86185$17(Radio86185 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio86185.access$4900(this.outer);

        Radio86185.access$5100(this.outer);

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio86185.access$4700(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}

/*
 * Replaces dialog 3 with dialog 2, showing only the item's title and description and clearing the
 * artist, album, year and Shoutcast fields to empty strings.
 */
package com.mivorio.dev260045.app438101;

final class Radio86206EmptyTrackInfoRunnable implements Runnable {
    final Radio86206 radio;
    final AudioItem item;

    Radio86206EmptyTrackInfoRunnable(Radio86206 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.kendo();
        radio.showPausedTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showTrackInfo();
        // The flag is set before showDialog(2) is called.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

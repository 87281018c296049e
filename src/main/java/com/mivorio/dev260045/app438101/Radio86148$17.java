/*
 * Shows the track-info dialog for one AudioItem with only its title and description, blanking
 * artist, album, year and the Shoutcast text after removing dialog 3 and hiding the refresh
 * progress.
 */
package com.mivorio.dev260045.app438101;

final class Radio86148$17
        implements Runnable {
    final Radio86148 radio;
    final AudioItem item;

    Radio86148$17(Radio86148 radio0, AudioItem audioitem) {
        super();
        radio = radio0;
        item = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

/*
 * Fills the track-info fields of Radio86148 from a TrackInfo result for one AudioItem, then shows
 * dialog 2 after removing dialog 3 and hiding the refresh progress.
 */
package com.mivorio.dev260045.app438101;

final class Radio86148$16 implements TrackInfoListener {
    final Radio86148 radio;
    final AudioItem item;

    Radio86148$16(Radio86148 radio0, AudioItem audioitem) {
        super();
        radio = radio0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The fields are set and the views refreshed before showDialog, so the dialog opens with
        // this track's data.
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}

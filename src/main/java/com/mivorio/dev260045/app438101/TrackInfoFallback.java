package com.mivorio.dev260045.app438101;

/**
 * Shows dialog 2 with only the item's own title and description when no track info is available.
 */
final class TrackInfoFallback implements Runnable {
	final Radio86197 radio;
	final AudioItem item;
	
	TrackInfoFallback( Radio86197 radio, AudioItem item ) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        // Dialog 3 is closed first, as in TrackInfoErrorToast.
        radio.removeDialog(3);

        radio.endTrackInfoTask();
        // Here the position is saved before the fields are set, unlike Radio86197TrackInfoListener, which
        // saves it afterwards.
        radio.savePosition();

        // Every field of dialog 2 is overwritten, the tag fields with "", so nothing from an
        // earlier track shows.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.resetTrackInfoScroll();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
     }
}

package com.mivorio.dev260045.app438101;

/**
 * Fills the track info fields from a lookup result and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Radio86197 radio;
    final AudioItem item;
    
    TrackInfoCallback( Radio86197 radio, AudioItem item ) {
    	this.radio = radio;
    	this.item = item;
    }
    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
		radio.removeDialog(3);

		radio.setupShoutcastListener();

		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (trackInfo == null) {
			radio.trackInfoArtist = "";
		    radio.trackInfoAlbum = "";
		    radio.trackInfoYear = "";
		} else {
		    radio.trackInfoArtist = trackInfo.artist;
		    radio.trackInfoAlbum = trackInfo.album;
		    radio.trackInfoYear = trackInfo.year;
		}
		// Shoutcast text is cleared so stale stream data is not shown with this item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setNowPlayingText();
		radio.showingTrackInfo = true;
		radio.updateNowPlayingView();
	    radio.showDialog(2);
    }
}

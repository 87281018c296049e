/*
 * Handles a TrackInfoTask's result for one AudioItem on the Radio86197 screen: on success it
 * closes dialog 3, fills the track info fields from the item and the tags, saves the position and
 * opens dialog 2; on error it posts TrackInfoErrorToast to the player's handler.
 */
package com.mivorio.dev260045.app438101;

final class Radio86197TrackInfoListener implements TrackInfoTask.TrackInfoTaskListener {
    final Radio86197 radio;
    final AudioItem item;
    
    Radio86197TrackInfoListener( Radio86197 radio, AudioItem item ) {
    	this.radio = radio;
    	this.item = item;
    }
    @Override
    public final void onTrackInfoLoaded( AudioTags trackInfo ) {
		radio.removeDialog(3);

		radio.endTrackInfoTask();

		radio.trackInfoTitle = item.title;
		// Null tags leave artist, album and year as empty strings, so the dialog still shows the
		// item's title and description.
		if (trackInfo == null) {
			radio.trackInfoArtist = "";
		    radio.trackInfoAlbum = "";
		    radio.trackInfoYear = "";
		} else {
		    radio.trackInfoArtist = trackInfo.getArtist();
		    radio.trackInfoAlbum = trackInfo.getAlbum();
		    radio.trackInfoYear = trackInfo.getYear();
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.resetTrackInfoScroll();
		radio.showingTrackInfo = true;
		radio.savePosition();
	    radio.showDialog(2);
    }

    @Override
    public final void onTrackInfoError( String filePath ) {
		// The tags can't be read: the failure runnable closes dialog 3 and says so.
		radio.endTrackInfoTask();
		radio.handler.post( new TrackInfoErrorToast( radio ) );
    }
}

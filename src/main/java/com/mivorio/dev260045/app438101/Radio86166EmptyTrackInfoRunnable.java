package com.mivorio.dev260045.app438101;

/**
 * Fills the owner's info fields from the AudioItem alone and opens dialog 2. Artist, album, year
 * and the station figures are always blank.
 */
final class Radio86166EmptyTrackInfoRunnable implements Runnable {
	
	Radio86166EmptyTrackInfoRunnable(Radio86166 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Shows the info dialog with the item's own title and description only, without looking up
		// any other details.
		owner.removeDialog(3);
		owner.endTrackInfoTask();
		owner.savePosition();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The showingTrackInfo flag is set just before the dialog is shown, the same order used by
		// Radio86166TrackInfoListener.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Radio86166 owner;
	final AudioItem item;
	
}

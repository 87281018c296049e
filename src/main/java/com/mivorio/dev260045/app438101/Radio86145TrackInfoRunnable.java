package com.mivorio.dev260045.app438101;

/**
 * Shows the track info dialog using only the item's title and description, with every metadata field
 * cleared.
 */
final class Radio86145TrackInfoRunnable implements Runnable {

	final Radio86145 outer;
	final AudioItem item;
	
	Radio86145TrackInfoRunnable(Radio86145 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed first, then dialog 2 is opened at the end, after the fields are
		// filled in.
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}

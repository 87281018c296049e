package com.mivorio.dev260045.app438101;

/**
 * Shows the track info dialog using only the item's title and URL, with every metadata field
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
		Radio86145.access$4900(this.outer);
		Radio86145.access$5100(this.outer);
		this.outer.infoItemTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoTitle = "";
		this.outer.infoAlbum = "";
		this.outer.infoComment = "";
		this.outer.infoItemUrl = this.item.url;
		Radio86145.access$4700(this.outer);
		this.outer.trackInfoShown = true;
		this.outer.showDialog(2);
	}
}

package com.mivorio.dev260045.app438101;

final class Radio86145TrackInfoListener implements TrackInfoListener {

	final Radio86145 outer;
	final AudioItem item;
	
	Radio86145TrackInfoListener(Radio86145 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two never appear at once.
		this.outer.removeDialog(3);
		Radio86145.access$4900(this.outer);
		this.outer.infoItemTitle = this.item.title;
		// A null info still shows the dialog, with empty artist, title and album fields.
		if (info != null) {
			this.outer.infoArtist = info.artist;
			this.outer.infoTitle = info.title;
			this.outer.infoAlbum = info.album;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoTitle = "";
			this.outer.infoAlbum = "";
		}
		this.outer.infoComment = "";
		this.outer.infoItemUrl = this.item.url;
		Radio86145.access$4700(this.outer);
		this.outer.trackInfoShown = true;
		Radio86145.access$5100(this.outer);
		this.outer.showDialog(2);
	}
}

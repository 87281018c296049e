package com.mivorio.dev260045.app438101;

final class Radio86166$16 implements TrackInfoListener {

	Radio86166$16(Radio86166 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Removes dialog 3 before dialog 2 is shown with the collected details.
		owner.removeDialog(3);
		Radio86166.access$4900(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the info dialog, with the title and description only and the
		// other fields blank.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Cleared every time because this item's data never carries a value for it.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio86166.access$4700(owner);
		owner.showingTrackInfo = true;
		Radio86166.access$5100(owner);
		owner.showDialog(2);
	}

	final Radio86166 owner;
	final AudioItem item;
	
}

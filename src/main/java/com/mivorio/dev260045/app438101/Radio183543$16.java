/*
 * Receives track details for one AudioItem, removes dialog 3, calls access$4900, and fills the
 * radio's trackInfo fields. Title, artist and album come from the result, or are empty when it is
 * null; station and URL come from the item. Then it calls access$4700, sets trackInfoAvailable,
 * calls access$5100 and shows dialog 2.
 */
package com.mivorio.dev260045.app438101;

final class Radio183543$16 implements TrackInfoListener {
	final Radio183543 radio;
	final AudioItem item;

	Radio183543$16(Radio183543 _radio, AudioItem _item) {

		radio = _radio;
		item = _item;
	}
	/**
	 *
	 * @param trackInfo - track details, or null if none were found.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		final AudioItem audioItem = item;
		
		radio.removeDialog(3);
		Radio183543.access$4900(radio);
		
		radio.trackInfoStation = audioItem.title;
		
		if (trackInfo != null) {
			radio.trackInfoTitle = trackInfo.title;
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
		}
		else {
			radio.trackInfoTitle = "";
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
		}
		radio.trackInfoComment = "";
		radio.trackInfoUrl = audioItem.url;

		Radio183543.access$4700(radio);
		radio.trackInfoAvailable = true;

		Radio183543.access$5100(radio);
		
		// Track info dialog.
		radio.showDialog(2);
	}
}

/*
 * Listener for one item that, when track info arrives, closes dialog 3, drops pending track-info
 * callbacks, fills in the radio's track-info fields and opens dialog 2; the title and description
 * always come from the item, and null info leaves artist, album and year empty.
 */
package com.mivorio.dev260045.app438101;

/*package*/final class Radio86175$16
		implements
		TrackInfoListener {
	final Radio86175 radio;
	final AudioItem item;

	Radio86175$16(final Radio86175 paramRadio86175,
					   final AudioItem paramAudioItem) {
		radio = paramRadio86175;
		item = paramAudioItem;
	}

	@Override
	public final void onInfoReceived(final TrackInfo info) {
		radio.removeDialog(3);
		radio.removeTrackInfoCallbacks();

		radio.trackInfoTitle = item.title;

		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// The page flags and showingTrackInfo are set before updateButtonStates, so the buttons
		// reflect the track-info view that is about to open.
		radio.setTrackInfoPageFlags();
		radio.showingTrackInfo = true;

		radio.updateButtonStates();

		radio.showDialog(2);
	}
}

/*
 * Runnable bound to one item that closes dialog 3, drops pending track-info callbacks and opens
 * dialog 2 with only the item's title and description, clearing artist, album, year and Shoutcast
 * text.
 */
package com.mivorio.dev260045.app438101;

/*package*/final class Radio86175$17
		implements
		Runnable {
	final Radio86175 radio;
	final AudioItem item;

	Radio86175$17(final Radio86175 paramRadio86175,
					   final AudioItem paramAudioItem) {
		radio = paramRadio86175;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.removeTrackInfoCallbacks();
		radio.updateButtonStates();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.setTrackInfoPageFlags();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

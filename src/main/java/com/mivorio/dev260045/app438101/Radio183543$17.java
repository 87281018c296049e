/*
 * Follows the same steps as Radio183543$16 with no track details, leaving title, artist, album and
 * comment empty. Here access$5100 runs before the fields are filled rather than after.
 */
package com.mivorio.dev260045.app438101;

final class Radio183543$17 implements Runnable {
	final Radio183543 radio;
	final AudioItem item;

	Radio183543$17(Radio183543 _radio, AudioItem _item) {

		radio = _radio;
		item = _item;
	}

	@Override
	public final void run() {
		
		final AudioItem audioItem = item;
		
		radio.removeDialog(3);
		Radio183543.access$4900(radio);

		Radio183543.access$5100(radio);

		radio.trackInfoStation = audioItem.title;
		radio.trackInfoTitle = "";
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoComment = "";
		radio.trackInfoUrl = audioItem.url;

		Radio183543.access$4700(radio);
		radio.trackInfoAvailable = true;
		
		// Track info dialog.
		radio.showDialog(2);
	}
}

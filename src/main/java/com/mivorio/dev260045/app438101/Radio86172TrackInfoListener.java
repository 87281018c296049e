/*
 * Fills the radio's track info fields from a lookup result and then shows dialog 2; the title and
 * description always come from the audio item, and the artist, album and year come from the track.
 */
package com.mivorio.dev260045.app438101;

final class Radio86172TrackInfoListener implements TrackInfoListener {
		
		private final Radio86172 radio;
		private final AudioItem item;
		Radio86172TrackInfoListener(Radio86172 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo track) {
			radio.removeDialog(3);
			radio.hideRefreshProgress();
			radio.trackInfoTitle = item.title;
			// A null track still opens the dialog, with the artist, album and year left empty.
			if (track != null) {
				radio.trackInfoArtist = track.artist;
				radio.trackInfoAlbum = track.album;
				radio.trackInfoYear = track.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.removeTrackInfoDialog();
			radio.showingTrackInfo = true;
			radio.removeTrackInfoTimeoutRunnable();
			radio.showDialog(2);
		}
		
	}

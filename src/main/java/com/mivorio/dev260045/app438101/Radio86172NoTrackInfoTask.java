/*
 * Runnable that shows the track info dialog using only the item's own title and description, with
 * artist, album, year and Shoutcast fields cleared, after first removing dialog 3, the refresh
 * progress and the pending timeout runnable.
 */
package com.mivorio.dev260045.app438101;

final class Radio86172NoTrackInfoTask implements Runnable {
		
		private final Radio86172 radio;
		private final AudioItem item;
		Radio86172NoTrackInfoTask(Radio86172 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.hideRefreshProgress();
			radio.removeTrackInfoTimeoutRunnable();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.removeTrackInfoDialog();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
		
	}

/*
 * Handles a Shoutcast info lookup for one audio item: loaded info is shown through the radio's
 * track info dialog, and for result codes -3 and -1 the URL is stored in lastBadHtml, while other
 * codes are ignored.
 */
package com.mivorio.dev260045.app438101;

final class Radio86172LoadCallback implements ShoutcastInfoTask.LoadCallback {
		
		private final Radio86172 radio;
		private final AudioItem item;
		Radio86172LoadCallback(Radio86172 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
		@Override
		public final void onInfoLoaded(ShoutcastInfo info) {
			radio.showTrackInfoDialog(item, info);
		}
		
		@Override
		public final void onResult(String url, int code) {
			switch (code) {
				case -3:
				case -1:
					radio.lastBadHtml = url;
					break;
				default:
					break;
			}
		}
		
	}

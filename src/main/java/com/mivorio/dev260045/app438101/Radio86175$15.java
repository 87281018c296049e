/*
 * Listener bound to one radio and item that passes a ready stream's ShoutcastInfo to
 * radio.fetchTrackInfo with that item, and on error codes -1 or -3 stores the returned html in
 * radio.lastBadHtml.
 */
package com.mivorio.dev260045.app438101;

/*package*/final class Radio86175$15
		implements
		AudioResolver.ItemListener {
	final Radio86175 radio;
	final AudioItem item;

	Radio86175$15(final Radio86175 paramRadio86175,
					   final AudioItem paramAudioItem) {
		radio = paramRadio86175;
		item = paramAudioItem;
	}

	@Override
	public final void onPlaylistReady(final ShoutcastInfo info) {
		radio.fetchTrackInfo(item, info);
	}

	@Override
	public final void onPlaylistError(final String html,
									  final int errorCode) {
		// Any other error code is ignored.
		switch (errorCode) {
			case -1:
			case -3:
				radio.lastBadHtml = html;
				break;
		}
	}
}

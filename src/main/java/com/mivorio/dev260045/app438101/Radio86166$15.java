package com.mivorio.dev260045.app438101;

final class Radio86166$15 implements AudioResolver.ItemListener {

	Radio86166$15(Radio86166 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onStreamStats(StreamStats stats) {
		Radio86166.access$2800(owner, item, stats);
	}

	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 are kept; every other code is ignored.
		switch (code) {
			case -3:
			case -1:
				// Kept on the owner for later display; each new matching message replaces the
				// earlier one.
				owner.lastErrorHtml = message;
				break;
		}
	}

	final Radio86166 owner;
	final AudioItem item;
	
}

package com.mivorio.dev260045.app438101;

/**
 * Forwards resolver callbacks for one audio item to the owning Radio86145.
 */
final class Radio86145ItemListener implements AudioResolver.ItemListener {

	final Radio86145 outer;
	final AudioItem item;
	
	Radio86145ItemListener(Radio86145 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onStatsReceived(StreamStats stats)
	{
		Radio86145.access$2800(this.outer, this.item, stats);
	}

	@Override
	public final void onMessage(String message, int code)
	{
		// Only codes -3 and -1 store their message for the activity; every other code is dropped.
		switch (code) {
		case -3:
		case -1:
			this.outer.streamMessage = message;
			break;
		}
	}
}

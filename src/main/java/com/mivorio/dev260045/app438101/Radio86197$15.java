package com.mivorio.dev260045.app438101;

/**
 * Forwards Shoutcast metadata for one item to the player and keeps error text for codes -1 and -3.
 */
final class ShoutcastInfoListener implements AudioResolver.ItemListener {
    final Radio86197 radio;
    final AudioItem item;
    
    ShoutcastInfoListener( Radio86197 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void onInfo( ShoutcastInfo shoutcastInfo ) {
    	radio.updateShoutcastInfo( item, shoutcastInfo );
    }

	@Override
	public final void onError( String message, int code ) {
		switch (code) {
		case -3:
		case -1: {
			// Other error codes are dropped without changing the stored text.
			radio.lastErrorHtml = message;
			break;
		}
		default: {
			break;
		}
		}
	}
}

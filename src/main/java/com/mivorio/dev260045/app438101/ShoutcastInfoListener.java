package com.mivorio.dev260045.app438101;

/**
 * Forwards Shoutcast metadata for one item to the player and keeps the URL that failed.
 */
final class ShoutcastInfoListener implements ShoutcastInfoTask.ShoutcastInfoListener {
    final Radio86197 radio;
    final AudioItem item;
    
    ShoutcastInfoListener( Radio86197 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded( ShoutcastInfo shoutcastInfo ) {
    	// Never null here: TrackInfoTask turns a null result into onTrackInfoError, which passes
    	// empty() instead.
    	radio.showTrackInfo( item, shoutcastInfo );
    }

	@Override
	public final void onTrackInfoError( String message ) {
		// The task reports every failure with the stream's URL and no code. It is kept, so that
		// URL is not asked again, and the item is shown without the station's figures.
		radio.lastErrorHtml = message;
		radio.showTrackInfo( item, ShoutcastInfo.empty() );
	}
}

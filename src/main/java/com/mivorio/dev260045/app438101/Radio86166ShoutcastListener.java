package com.mivorio.dev260045.app438101;

/**
 * Both callbacks hand the same item to the owner's showTrackInfo, so only the stats passed along
 * differ.
 */
final class Radio86166ShoutcastListener implements ShoutcastInfoTask.ShoutcastInfoListener {

	Radio86166ShoutcastListener(Radio86166 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(ShoutcastInfo stats) {
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onTrackInfoError(String message) {
		// The task reports every failure with the stream's URL and no code. It is kept on the
		// owner, so that URL is not asked again, and the item is shown without the station's
		// figures.
		owner.lastErrorHtml = message;
		owner.showTrackInfo(item, ShoutcastInfo.empty());
	}

	final Radio86166 owner;
	final AudioItem item;
	
}

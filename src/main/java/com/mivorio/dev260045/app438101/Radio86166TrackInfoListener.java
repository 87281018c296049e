/*
 * Receives the tag-reading result for one audio item and applies it to the owning Radio86166. On
 * success it closes dialog 3, fills the owner's track-info fields, using empty strings when no
 * tags arrive, and shows dialog 2. On failure it posts the no-info runnable through the owner's
 * handler.
 */
package com.mivorio.dev260045.app438101;

final class Radio86166TrackInfoListener implements TrackInfoTask.TrackInfoTaskListener {

	Radio86166TrackInfoListener(Radio86166 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(AudioTags info) {
		owner.removeDialog(3);
		owner.endTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.getArtist();
			owner.trackInfoAlbum = info.getAlbum();
			owner.trackInfoYear = info.getYear();
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// Saved before showing dialog 2, after the track-info fields are filled.
		owner.savePosition();
		owner.showDialog(2);
	}

	@Override
	public final void onTrackInfoError(String filePath) {
		// The tags can't be read: the failure runnable closes dialog 3 and says so.
		owner.endTrackInfoTask();
		owner.handler.post(new Radio86166NoTrackInfoRunnable(owner));
	}

	final Radio86166 owner;
	final AudioItem item;
	
}

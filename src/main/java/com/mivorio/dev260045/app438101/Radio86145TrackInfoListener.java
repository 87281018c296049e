/*
 * Handles the result of a track-info task. On success it copies the tag fields into the outer
 * object, clears the task and the pending item, and shows dialog 2. On error it clears the same
 * state and runs the error runnable.
 */
package com.mivorio.dev260045.app438101;

final class Radio86145TrackInfoListener implements TrackInfoTask.TrackInfoTaskListener {

	final Radio86145 outer;
	final AudioItem item;
	
	Radio86145TrackInfoListener(Radio86145 radio, AudioItem audioItem) {
		this.outer = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(AudioTags info)
	{
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		// The title defaults to the item's title and is replaced by the tag title when tags
		// arrive.
		this.outer.trackInfoTitle = this.item.title;
		if (info != null) {
			this.outer.trackInfoArtist = info.getArtist();
			this.outer.trackInfoTitle = info.getTitle();
			this.outer.trackInfoAlbum = info.getAlbum();
			this.outer.trackInfoYear = info.getYear();
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoYear = "";
			this.outer.trackInfoAlbum = "";
		}
		// The Shoutcast field is always cleared, because this listener handles file tags only.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.pendingItem = null;
		this.outer.showDialog(2);
	}

	@Override
	public final void onTrackInfoError(String filePath)
	{
		this.outer.trackInfoTask = null;
		this.outer.pendingItem = null;
		// The runnable runs right away on the calling thread, not posted to a handler.
		new Radio86145ErrorRunnable(this.outer).run();
	}
}

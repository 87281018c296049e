/*
 * Handles tag-reading results for one item by copying title, artist, album, year and description
 * into the owner's track-info fields, then opening dialog 2.
 */
package com.mivorio.dev260045.app438101;

final class Radio183544TrackInfoListener implements TrackInfoTask.TrackInfoTaskListener
{
	final Radio183544 owner;
	final AudioItem item;

	Radio183544TrackInfoListener(Radio183544 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(AudioTags trackInfo)
	{
		owner.removeDialog(3);
		owner.hideProgressIndicator();
		owner.trackInfoTitle = item.title;
		// A null result still counts as loaded, so the dialog opens with only the title and
		// description filled.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.getArtist();
			owner.trackInfoAlbum = trackInfo.getAlbum();
			owner.trackInfoYear = trackInfo.getYear();
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.savePosition();
		owner.showDialog(2);
	}

	// tags that can't be read end in the failure toast
	@Override
	public final void onTrackInfoError(String filePath)
	{
		// The runnable removes only dialog 3, so the progress indicator is hidden here first.
		owner.hideProgressIndicator();
		new Radio183544NoTrackInfoRunnable(owner).run();
	}
}

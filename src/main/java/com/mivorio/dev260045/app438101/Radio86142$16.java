/*
 * Copies a track-info result for one item into the owner's fields, using blank artist, album and
 * year when the result is null. It then refreshes the list and opens dialog 2.
 */
package com.mivorio.dev260045.app438101;

final class Radio86142$16 implements TrackInfoListener
{
	final Radio86142 owner;
	final AudioItem item;

	Radio86142$16(Radio86142 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.hideProgressIndicator();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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
		// The position is saved after showingTrackInfo is set and just before the dialog opens.
		owner.savePosition();
		owner.showDialog(2);
	}
}

/*
 * Listener for one AudioItem's track info: it removes dialog 3, fills the owner's trackInfo fields
 * from the item and the result, then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev260045.app438101;

final class Radio86157$16 implements TrackInfoListener {
  
	final Radio86157 owner;
	final AudioItem item;
  
	Radio86157$16(Radio86157 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}
  
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Radio86157.access$4900(owner);
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blanked so that values
		// from an earlier item don't remain.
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
		Radio86157.access$4700(owner);
		owner.showingTrackInfo = true;
		Radio86157.access$5100(owner);
		owner.showDialog(2);
	}
}

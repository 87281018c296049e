/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, blanking
 * artist, album, year and Shoutcast fields, as Radio86157$16 does when its track info is null.
 */
package com.mivorio.dev260045.app438101;

final class Radio86157$17 implements Runnable
{
  
	final Radio86157 owner;
	final AudioItem item;
  
  
	Radio86157$17(Radio86157 radio, AudioItem audioItem)
	{
		owner = radio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Radio86157.access$4900(owner);
		Radio86157.access$5100(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio86157.access$4700(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

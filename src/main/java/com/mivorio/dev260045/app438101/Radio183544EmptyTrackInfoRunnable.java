/*
 * Shows track info built from the item alone. Title and description are copied, artist, album,
 * year and Shoutcast text are blanked, and dialog 2 opens with showingTrackInfo set.
 */
package com.mivorio.dev260045.app438101;

final class Radio183544EmptyTrackInfoRunnable implements Runnable
{
	final Radio183544 owner;
	final AudioItem item;

	Radio183544EmptyTrackInfoRunnable(Radio183544 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideProgressIndicator();
		// The position is saved before the fields change, while the tag listener saves it just
		// before opening the dialog.
		owner.savePosition();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

/*
 * Shows the track-info dialog for an item without metadata: title and description come from the
 * item, every other field is blanked, then the views are refreshed and dialog 2 is shown.
 */
package com.mivorio.dev260045.app438101;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio86188 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio86188 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

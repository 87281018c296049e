/*
 * Shows the station dialog without track info. It removes dialog 3, cancels the lookup, refreshes
 * now-playing, blanks the track fields, fills the station name and description, then shows dialog
 * 2.
 */
package com.mivorio.dev260045.app438101;

final class Radio86200$17
	implements Runnable
{

	final Radio86200 radio;
	final AudioItem item;

	Radio86200$17(Radio86200 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.cancelTrackInfoTask();
		radio.refreshNowPlaying();
		radio.dialogStationName = item.name;
		radio.dialogArtist = "";
		radio.dialogTitle = "";
		radio.dialogAlbum = "";
		radio.dialogComment = "";
		radio.dialogStationDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

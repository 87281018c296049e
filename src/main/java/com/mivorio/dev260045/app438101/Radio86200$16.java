/*
 * Handles a finished track-info lookup for one station. It removes dialog 3 and cancels the lookup
 * task, fills the radio's dialog fields from the item and the track info, then refreshes the
 * now-playing view and shows dialog 2.
 */
package com.mivorio.dev260045.app438101;

final class Radio86200$16
	implements TrackInfoListener
{

	final Radio86200 radio;
	final AudioItem item;

	Radio86200$16(Radio86200 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.cancelTrackInfoTask();
		radio.dialogStationName = item.name;
		if (trackInfo != null)
		{
			radio.dialogArtist = trackInfo.artist;
			radio.dialogTitle = trackInfo.title;
			radio.dialogAlbum = trackInfo.album;
		} else
		{
			radio.dialogArtist = "";
			radio.dialogTitle = "";
			radio.dialogAlbum = "";
		}
		radio.dialogComment = "";
		radio.dialogStationDescription = item.description;
		radio.updateTrackInfoText();
		radio.showingTrackInfo = true;
		radio.refreshNowPlaying();
		radio.showDialog(2);
	}
}

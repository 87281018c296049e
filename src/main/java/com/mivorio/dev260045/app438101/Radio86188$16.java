/*
 * Fills Radio86188's track-info fields for one audio item from loaded metadata, then refreshes the
 * views and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev260045.app438101;

// Listener that shows the track info dialog once the track info is loaded
final class TrackInfoLoadedListener implements TrackMetadataListener
{
	final Radio86188 radio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Radio86188 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata info)
	{
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year blanked rather than
		// left over from an earlier item.
		if (info != null) {
			radio.trackInfoArtist      = info.artist;
			radio.trackInfoAlbum       = info.album;
			radio.trackInfoYear        = info.year;
		} else {
			radio.trackInfoArtist      = "";
			radio.trackInfoAlbum       = "";
			radio.trackInfoYear        = "";
		}
		
		radio.trackInfoShoutcast   = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}

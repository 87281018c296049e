/*
 * When track info arrives, removes dialog 3 and fills the Radio86191 track-info fields from the
 * item's title and description and the info's artist, album and year, then shows dialog 2.
 */
package com.mivorio.dev260045.app438101;

final class TrackInfoLoadListener implements TrackInfoListener
{

    final Radio86191 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio86191 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
	final public void onTrackInfoLoaded(TrackInfo info)
	{
		radio.removeDialog(3);
		Radio86191.resetTrackInfoFields(radio);
		radio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null) {
		    radio.trackInfoArtist = info.artist;
		    radio.trackInfoAlbum = info.album;
		    radio.trackInfoYear = info.year;
        }
        else {
    		radio.trackInfoArtist = "";
	    	radio.trackInfoAlbum = "";
		    radio.trackInfoYear = "";
        }
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio86191.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio86191.showTrackInfoDialog(radio);
		radio.showDialog(2);
	}

}

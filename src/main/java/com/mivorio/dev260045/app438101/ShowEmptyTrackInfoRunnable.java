/*
 * Runs on the Radio86191 activity to remove dialog 3 and show dialog 2 with only the item's title
 * and description, leaving artist, album, year and Shoutcast blank.
 */
package com.mivorio.dev260045.app438101;

final class ShowEmptyTrackInfoRunnable implements Runnable
{
    final Radio86191 radio;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(Radio86191 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio86191.resetTrackInfoFields(radio);
		Radio86191.showTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio86191.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}

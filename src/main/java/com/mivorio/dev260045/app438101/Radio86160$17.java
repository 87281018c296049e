/*
 * Fills the track-info fields on the radio from the item alone, setting the title and description
 * and blanking artist, album, year and shoutcast. It then removes dialog 3 and shows dialog 2 with
 * showingTrackInfo set.
 */
package com.mivorio.dev260045.app438101;

final class Radio86160$17
    implements Runnable
{

    final Radio86160 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio86160.access$4900(radio);
        Radio86160.access$5100(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio86160.access$4700(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio86160$17(Radio86160 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}

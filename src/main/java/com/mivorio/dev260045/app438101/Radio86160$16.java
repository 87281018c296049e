package com.mivorio.dev260045.app438101;

final class Radio86160$16 implements TrackInfoListener
{
    final Radio86160 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio86160.access$4900(radio);
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared for a playlist item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio86160.access$4700(radio);
        radio.showingTrackInfo = true;
        Radio86160.access$5100(radio);
        radio.showDialog(2);
    }

    Radio86160$16(Radio86160 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}

/*
 * Receives the result of one TrackInfoTask for an AudioItem. Both callbacks clear trackInfoTask
 * and pendingTrackItem, so a new request can start.
 */
package com.mivorio.dev260045.app438101;

final class Radio86160TrackInfoListener implements TrackInfoTask.TrackInfoTaskListener
{
    final Radio86160 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(AudioTags trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // Tag fields come from the result when there is one. A null result leaves artist, album
        // and year empty rather than null.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.getArtist();
            radio.trackInfoAlbum = trackinfo.getAlbum();
            radio.trackInfoYear = trackinfo.getYear();
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // The scroll position is reset so each newly shown dialog starts at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }

    @Override
    public final void onTrackInfoError(String filePath)
    {
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        // The runnable runs directly on the callback's thread; it is not posted elsewhere.
        new Radio86160NoTrackInfoRunnable(radio).run();
    }

    Radio86160TrackInfoListener(Radio86160 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}

/*
 * Carries one item's track-info callbacks into radio: the title and description always come from
 * the item, and the artist, album and year come from the tags when present.
 */
package com.mivorio.dev260045.app438101;

/**
 * Shows the fetched track details for the item in dialog 2, after removing dialog 3; tags that
 * can't be read end in a toast.
 */
final class Radio86206TrackInfoListener implements TrackInfoTask.TrackInfoTaskListener {
    final Radio86206 radio;
    final AudioItem item;
    
    Radio86206TrackInfoListener(Radio86206 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(AudioTags info) {
        radio.removeDialog(3);
        radio.kendo();
        radio.trackInfoTitle = item.title;
        // With null tags the dialog still opens and shows only the title and description, with
        // blank tag fields.
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        }else {
        	radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared on this path, so nothing from an earlier station
        // lookup carries over.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showTrackInfo();
        radio.showingTrackInfo = true;
        radio.showPausedTrackInfo();
        radio.showDialog(2);
    }

    @Override
    public final void onTrackInfoError(String filePath) {
        radio.kendo();
        // run() is called directly on the callback's thread rather than posted.
        new Radio86206NoTrackInfoRunnable(radio).run();
    }
}

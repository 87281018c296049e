package com.mivorio.dev260045.app438101;

/**
 * Replaces any open track dialogs with a fresh info dialog built from the returned tags, or from
 * item fields alone when info is null.
 */
final class TrackInfoCallback implements TrackInfoListener {
    
    final Radio86194 owner;
    final AudioItem item;
    
    TrackInfoCallback(final Radio86194 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        owner.removeDialog(3);
        owner.removeTrackInfoDialog();
        // show the track info returned
        owner.trackInfoTitle = item.title;
        if (null != info) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, because this path does not supply stream
        // metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.formatTrackInfo();
        owner.showingTrackInfo = true;
        owner.removeTrackInfoErrorDialog();
        owner.showDialog(2);
    }
}

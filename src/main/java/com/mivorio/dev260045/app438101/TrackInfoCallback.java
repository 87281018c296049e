/*
 * Receives the result of a track info lookup for one item: on success it fills the owner's track
 * info fields and shows dialog 2, and on error it hands off to TrackInfoErrorTask; both paths
 * clear the owner's loader and pending item.
 */
package com.mivorio.dev260045.app438101;

final class TrackInfoCallback implements TrackInfoTask.TrackInfoTaskListener {
    
    final Radio86194 owner;
    final AudioItem item;
    
    TrackInfoCallback(final Radio86194 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final AudioTags info) {
        owner.removeDialog(3);
        owner.trackInfoLoader = null;
        // show the track info returned
        owner.trackInfoTitle = null != info ? info.getTitle() : item.title;
        if (null != info) {
            owner.trackInfoArtist = info.getArtist();
            owner.trackInfoAlbum = info.getAlbum();
            owner.trackInfoYear = info.getYear();
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }

    @Override
    public final void onTrackInfoError(final String filePath) {
        owner.trackInfoLoader = null;
        owner.pendingTrackItem = null;
        new TrackInfoErrorTask(owner).run();
    }
}

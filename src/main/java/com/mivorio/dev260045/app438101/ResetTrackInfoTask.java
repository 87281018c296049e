/*
 * Clears the owner's track info dialogs and fields, refills only the title and description from
 * the item, then formats the text and shows dialog 2.
 */
package com.mivorio.dev260045.app438101;

final class ResetTrackInfoTask implements Runnable {
    
    final Radio86194 owner;
    final AudioItem item;
    
    ResetTrackInfoTask(final Radio86194 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.removeTrackInfoDialog();
        owner.removeTrackInfoErrorDialog();
        owner.trackInfoTitle = item.title;
        // Tag fields are set to empty strings, not null.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.formatTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

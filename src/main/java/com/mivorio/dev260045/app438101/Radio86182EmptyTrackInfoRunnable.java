/*
 * Shows track info for an item that has no tag data. It closes dialog 3, ends the track-info task
 * and saves the position. It then fills the owner's fields with the item's title and description,
 * blanks the rest, and opens dialog 2.
 */
package com.mivorio.dev260045.app438101;

final class Radio86182EmptyTrackInfoRunnable implements Runnable {
  final Radio86182 owner;
  
  final AudioItem item;
  
  Radio86182EmptyTrackInfoRunnable(Radio86182 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.endTrackInfoTask();
    this.owner.savePosition();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}

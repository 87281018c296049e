/*
 * Receives a TrackInfoTask result for one item on the owner's behalf. On success it closes dialog
 * 3 and copies the item's title and description, plus the artist, album and year from the tags,
 * using blanks if the tags are null. It then opens dialog 2. On error it ends the task and posts
 * Radio86182NoTrackInfoRunnable to the owner's handler.
 */
package com.mivorio.dev260045.app438101;

final class Radio86182TrackInfoListener implements TrackInfoTask.TrackInfoTaskListener {
  final Radio86182 owner;
  
  final AudioItem item;
  
  Radio86182TrackInfoListener(Radio86182 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(AudioTags trackInfo) {
    this.owner.removeDialog(3);
    this.owner.endTrackInfoTask();
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.getArtist();
      this.owner.trackInfoAlbum = trackInfo.getAlbum();
      this.owner.trackInfoYear = trackInfo.getYear();
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    } 
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    // Here the position is saved after the fields are set, just before dialog 2 opens.
    this.owner.savePosition();
    this.owner.showDialog(2);
  }
  
  @Override
  public final void onTrackInfoError(String filePath) {
    // The tags can't be read: the failure runnable closes dialog 3 and says so.
    this.owner.endTrackInfoTask();
    this.owner.handler.post(new Radio86182NoTrackInfoRunnable(this.owner));
  }
}

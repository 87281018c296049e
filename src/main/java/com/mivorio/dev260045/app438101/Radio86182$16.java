package com.mivorio.dev260045.app438101;

final class Radio86182$16 implements TrackInfoListener {
  final Radio86182 owner;
  
  final AudioItem item;
  
  Radio86182$16(Radio86182 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown with the gathered fields.
    this.owner.removeDialog(3);
    Radio86182.access$4900(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null trackInfo blanks the artist, album and year, so no values from an earlier track
    // remain.
    if (trackInfo != null) {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    } 
    // The Shoutcast field is always cleared on this path, and the item's own title and description
    // are used.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio86182.access$4700(this.owner);
    // The flag is set before dialog 2 is shown.
    this.owner.showingTrackInfo = true;
    Radio86182.access$5100(this.owner);
    this.owner.showDialog(2);
  }
}

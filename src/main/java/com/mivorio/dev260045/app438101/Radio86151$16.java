/*
 * Handles a track info result for one AudioItem. It removes dialog 3, fills the radio's info
 * fields from the item and the TrackInfo, marks infoDialogRequested and shows dialog 2.
 */
package com.mivorio.dev260045.app438101;

final class Radio86151$16 implements TrackInfoListener {
  final Radio86151 radio;
  final AudioItem item;
  Radio86151$16(Radio86151 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    Radio86151.access$4900(this.radio);
    this.radio.infoItemTitle = this.item.title;
    // A null TrackInfo sets artist, track title and album to empty strings rather than null.
    if (trackInfo != null) {
      this.radio.infoArtist = trackInfo.artist;
      this.radio.infoTrackTitle = trackInfo.title;
      this.radio.infoAlbum = trackInfo.album;
    } else {
      this.radio.infoArtist = "";
      this.radio.infoTrackTitle = "";
      this.radio.infoAlbum = "";
    }

    this.radio.infoDetails = "";
    this.radio.infoItemDescription = this.item.description;
    Radio86151.access$4700(this.radio);
    this.radio.infoDialogRequested = true;
    Radio86151.access$5100(this.radio);
    this.radio.showDialog(2);
  }

};

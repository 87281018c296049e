/*
 * Runnable that shows dialog 2 for one AudioItem without any track info. It removes dialog 3,
 * fills the radio's info fields from the item's title and description, and sets
 * infoDialogRequested.
 */
package com.mivorio.dev260045.app438101;

final class Radio86151$17 implements Runnable {
  final Radio86151 radio;
  final AudioItem item;
  Radio86151$17(Radio86151 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio86151.access$4900(this.radio);
    Radio86151.access$5100(this.radio);
    this.radio.infoItemTitle = this.item.title;
    // Artist, track title, album and details are set to empty strings, as in the null-TrackInfo
    // path of Radio86151$16.
    this.radio.infoArtist = "";
    this.radio.infoTrackTitle = "";
    this.radio.infoAlbum = "";
    this.radio.infoDetails = "";
    this.radio.infoItemDescription = this.item.description;
    Radio86151.access$4700(this.radio);
    this.radio.infoDialogRequested = true;
    this.radio.showDialog(2);
  }

};

/*
 * Fills the radio's track fields from looked-up track info and the item's title and description,
 * then connects, plays and shows dialog 2; here play runs after connect, unlike the runnable with
 * no metadata.
 */
package com.mivorio.dev260045.app438101;

final class Radio86154TrackInfoListener implements TrackInfoListener {
  final Radio86154 radio;
  
  final AudioItem item;

  Radio86154TrackInfoListener(Radio86154 paramRadio, AudioItem paramAudioItem) {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.radio.removeDialog(3);
    this.radio.dismissDialogs();
    this.radio.trackTitle = this.item.title;
    // Null info still shows the dialog, with blank artist, album and year.
    if (paramTrackInfo != null) {
      this.radio.trackArtist = paramTrackInfo.artist;
      this.radio.trackAlbum = paramTrackInfo.album;
      this.radio.trackYear = paramTrackInfo.year;
    } else {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    
    this.radio.trackComment = "";
    this.radio.trackDescription = this.item.description;
    this.radio.connect();
    this.radio.showingTrackInfo = true;
    this.radio.play();
    this.radio.showDialog(2);
  }
}

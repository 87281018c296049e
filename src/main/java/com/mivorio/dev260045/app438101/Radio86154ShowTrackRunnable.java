/*
 * Shows track info for an item with no looked-up metadata: it clears dialogs, starts playback,
 * fills title and description from the item with the other fields blank, then connects and shows
 * dialog 2.
 */
package com.mivorio.dev260045.app438101;

final class Radio86154ShowTrackRunnable implements Runnable {
  final Radio86154 radio;
  
  final AudioItem item;

  Radio86154ShowTrackRunnable(Radio86154 paramRadio, AudioItem paramAudioItem) {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.dismissDialogs();
    this.radio.play();
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackComment = "";
    this.radio.trackDescription = this.item.description;
    this.radio.connect();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}

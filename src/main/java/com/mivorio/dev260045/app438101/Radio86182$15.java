package com.mivorio.dev260045.app438101;

/**
 * This callback forwards Shoutcast information for one item to the owning screen.
 */
final class Radio86182$15 implements ShoutcastInfoLoader.LoadCallback {
  final Radio86182 owner;
  
  final AudioItem item;
  
  Radio86182$15(Radio86182 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo info) {
    this.owner.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only error codes -1 and -3 keep the message, as lastBadHtml. Every other code is ignored.
    switch (code) {
      default:
        break;
      case -1:
      case -3:
        this.owner.lastBadHtml = message;
        break;
    } 
  }
}

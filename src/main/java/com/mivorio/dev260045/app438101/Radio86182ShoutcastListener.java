package com.mivorio.dev260045.app438101;

/**
 * This callback forwards Shoutcast information for one item to the owning screen.
 */
final class Radio86182ShoutcastListener implements ShoutcastInfoTask.ShoutcastInfoListener {
  final Radio86182 owner;
  
  final AudioItem item;
  
  /**
   * Both references are fixed at construction, so each callback reports on the item it was created
   * for, even if the owner has moved on.
   */
  Radio86182ShoutcastListener(Radio86182 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(ShoutcastInfo info) {
    this.owner.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onTrackInfoError(String message) {
    // The task reports every failure with the stream's URL and no code. It is kept as lastBadHtml,
    // so that URL is not asked again, and the item is shown without the station's figures.
    this.owner.lastBadHtml = message;
    this.owner.showTrackInfo(this.item, ShoutcastInfo.empty());
  }
}

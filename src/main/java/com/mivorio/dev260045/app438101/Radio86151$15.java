/*
 * Passes resolver callbacks for one AudioItem to Radio86151. Shoutcast info goes to access$2800
 * along with the item, and some errors store their message on the radio.
 */
package com.mivorio.dev260045.app438101;

final class Radio86151$15 implements AudioResolver.ItemListener {
  final Radio86151 radio;
  final AudioItem item;
  Radio86151$15(Radio86151 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
    Radio86151.access$2800(this.radio, this.item, shoutcastInfo);
  }

  @Override
  public final void onError(String message, int statusCode) {
    // Status codes -3 and -1 share one branch by fall-through. Any other code is ignored.
    switch (statusCode) {
      case -3:
      case -1:
        this.radio.errorMessage = message;
    };
  }

};

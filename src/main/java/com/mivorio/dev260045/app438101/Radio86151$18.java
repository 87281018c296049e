/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the radio as its context.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio86151$18 implements Runnable {
  final Radio86151 radio;
  Radio86151$18(Radio86151 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(
    this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
    show();
  }

};

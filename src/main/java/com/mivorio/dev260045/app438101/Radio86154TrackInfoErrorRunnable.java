/*
 * Removes dialog 3 from the radio and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev260045.app438101;

import android.widget.Toast;

final class Radio86154TrackInfoErrorRunnable implements Runnable {
  final Radio86154 radio;

  Radio86154TrackInfoErrorRunnable(Radio86154 paramRadio) {
    this.radio = paramRadio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

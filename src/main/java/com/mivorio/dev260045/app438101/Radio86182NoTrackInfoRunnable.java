package com.mivorio.dev260045.app438101;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast. It changes no field of the owner.
 */
final class Radio86182NoTrackInfoRunnable implements Runnable {
  final Radio86182 owner;
  
  Radio86182NoTrackInfoRunnable(Radio86182 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // This shows a message when track info cannot be fetched.
    Toast.makeText(this.owner, R.string.no_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Runnable that closes the looking-up dialog and tells the user, in a long toast, that track info
 * could not be fetched.
 */
package com.elrizo.britneyspears;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  
  private AudioplayerActivity owner;
  
  TrackInfoErrorToast(AudioplayerActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}

/*
 * Runs when track info cannot be fetched: removes the DIALOG_LOOKING_UP dialog and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.elrizo.britneyspears;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class ToastFailure implements Runnable {
  final AudioplayerActivity owner;

  ToastFailure(AudioplayerActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

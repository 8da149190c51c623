package com.elrizo.britneyspears;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1).
 */
final class ToastFailure implements Runnable {
  final AudioplayerActivity owner;

  ToastFailure(AudioplayerActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}

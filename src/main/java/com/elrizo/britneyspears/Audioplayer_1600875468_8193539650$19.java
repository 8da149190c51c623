/*
 * A Runnable that closes the looking-up dialog and shows a long toast with the
 * unable_to_get_track_info string, leaving activity fields unchanged.
 */
package com.elrizo.britneyspears;

import android.widget.Toast;

final class Audioplayer_1600875468_8193539650$19 implements Runnable {
  final AudioplayerActivity outer;

  Audioplayer_1600875468_8193539650$19(AudioplayerActivity outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * Runs when no track info can be shown: it removes the looking-up dialog and shows a long toast
 * with the unable-to-get-track-info text instead of an info dialog.
 */
package com.elrizo.britneyspears;

import android.widget.Toast;

final class Audioplayer_1600957573_c4c7c150f7$19
    implements Runnable {
  final AudioplayerActivity activity;

  Audioplayer_1600957573_c4c7c150f7$19(AudioplayerActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
    Toast.makeText(activity, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}

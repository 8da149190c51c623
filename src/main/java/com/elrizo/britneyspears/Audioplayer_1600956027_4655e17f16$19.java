package com.elrizo.britneyspears;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1).
 */
final class ToastFailure implements Runnable {
  final AudioplayerActivity this$0;

  ToastFailure(AudioplayerActivity this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}

/*
 * Runnable for a failed lookup that closes the looking-up dialog and shows a long toast instead;
 * unlike the other handlers, it does not call onTrackLookupFinished.
 */
package com.elrizo.britneyspears;

import android.widget.Toast;

   final class Audioplayer_1600878799_7c58776629$19 implements Runnable {
      final AudioplayerActivity activity;

      Audioplayer_1600878799_7c58776629$19(AudioplayerActivity activity) {
         this.activity = activity;
      }

      @Override
      public final void run() {
         this.activity.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
         // Dialog 3 is removed, and no other dialog is shown.
         Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }

/*
 * Callback for a track lookup on one item: a result goes to AudioplayerActivity.handleItemResult
 * with the captured activity and item, while an error is only stored in the activity's
 * lookupError.
 */
package com.elrizo.britneyspears;

   final class Audioplayer_1600878799_7c58776629$16 implements TrackLookup.TrackLookupCallback {
      final AudioplayerActivity activity;
      final AudioItem item;

      Audioplayer_1600878799_7c58776629$16(AudioplayerActivity activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onResult(ItemResult result) {
         AudioplayerActivity.handleItemResult(this.activity, this.item, result);
      }

      @Override
      public final void onError(String message, int code) {
         // Only not-found and unreachable codes are recorded; any other code is ignored and
         // lookupError keeps its previous value.
         if(code == TrackLookup.ERROR_NOT_FOUND || code == TrackLookup.ERROR_UNREACHABLE) {
            this.activity.lookupError = message;
         }

      }
   }

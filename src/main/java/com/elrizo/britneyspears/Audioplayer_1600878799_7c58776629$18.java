/*
 * Runnable that closes the looking-up dialog, ends the lookup and shows the track-info dialog for
 * an item without looked-up details.
 */
package com.elrizo.britneyspears;

   final class Audioplayer_1600878799_7c58776629$18 implements Runnable {
      final AudioplayerActivity activity;
      final AudioItem item;

      Audioplayer_1600878799_7c58776629$18(AudioplayerActivity activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void run() {
         // This fallback shows only the item's title and description. The artist, album, year and
         // comment are blanked.
         this.activity.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
         AudioplayerActivity.onTrackLookupFinished(this.activity);
         // Unlike the info callback, resetInfoDialog runs before the fields are filled rather than
         // after updateTrackInfo.
         AudioplayerActivity.resetInfoDialog(this.activity);
         this.activity.infoTitle = this.item.title;
         this.activity.infoArtist = "";
         this.activity.infoAlbum = "";
         this.activity.infoYear = "";
         this.activity.infoComment = "";
         this.activity.infoDescription = this.item.description;
         AudioplayerActivity.updateTrackInfo(this.activity);
         this.activity.showingInfo = true;
         this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
      }
   }

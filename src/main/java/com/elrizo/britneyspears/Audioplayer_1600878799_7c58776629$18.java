package com.elrizo.britneyspears;

   final class Audioplayer_1600878799_7c58776629$18 implements Runnable {
      final Audioplayer_1600878799_7c58776629 activity;
      final AudioItem item;

      Audioplayer_1600878799_7c58776629$18(Audioplayer_1600878799_7c58776629 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void run() {
         // This fallback shows only the item's title and details. The artist, album, year and
         // comment are blanked.
         this.activity.removeDialog(3);
         Audioplayer_1600878799_7c58776629.onTrackInfoLookupFinished(this.activity);
         Audioplayer_1600878799_7c58776629.prepareTrackInfoDialog(this.activity);
         this.activity.dialogTitle = this.item.title;
         this.activity.dialogArtist = "";
         this.activity.dialogAlbum = "";
         this.activity.dialogYear = "";
         this.activity.dialogComment = "";
         this.activity.dialogDetails = this.item.details;
         Audioplayer_1600878799_7c58776629.updateTrackInfoDialog(this.activity);
         this.activity.infoDialogVisible = true;
         this.activity.showDialog(2);
      }
   }

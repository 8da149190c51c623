package com.elrizo.britneyspears;

   final class Audioplayer_1600878799_7c58776629$17 implements InfoCallback {
      final Audioplayer_1600878799_7c58776629 activity;
      final AudioItem item;

      Audioplayer_1600878799_7c58776629$17(Audioplayer_1600878799_7c58776629 activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo info) {
         // Dialog 3 is removed before the dialog fields are refilled and dialog 2 is shown.
         this.activity.removeDialog(3);
         Audioplayer_1600878799_7c58776629.onTrackInfoLookupFinished(this.activity);
         this.activity.dialogTitle = this.item.title;
         // Null info leaves the artist, album and year empty rather than keeping values from an
         // earlier track.
         if(info != null) {
            this.activity.dialogArtist = info.artist;
            this.activity.dialogAlbum = info.album;
            this.activity.dialogYear = info.year;
         } else {
            this.activity.dialogArtist = "";
            this.activity.dialogAlbum = "";
            this.activity.dialogYear = "";
         }

         this.activity.dialogComment = "";
         this.activity.dialogDetails = this.item.details;
         Audioplayer_1600878799_7c58776629.updateTrackInfoDialog(this.activity);
         this.activity.infoDialogVisible = true;
         Audioplayer_1600878799_7c58776629.prepareTrackInfoDialog(this.activity);
         this.activity.showDialog(2);
      }
   }

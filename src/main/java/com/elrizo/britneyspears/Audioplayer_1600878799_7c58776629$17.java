/*
 * Callback that fills the activity's track-info fields for one item once info arrives, then swaps
 * the looking-up dialog for the track-info dialog. Title and description come from the item;
 * artist, album and year come from info or are blanked when info is null, and the comment is
 * always blanked.
 */
package com.elrizo.britneyspears;

   final class Audioplayer_1600878799_7c58776629$17 implements InfoCallback {
      final AudioplayerActivity activity;
      final AudioItem item;

      Audioplayer_1600878799_7c58776629$17(AudioplayerActivity activity, AudioItem item) {
         this.activity = activity;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo info) {
         this.activity.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
         AudioplayerActivity.onTrackLookupFinished(this.activity);
         this.activity.infoTitle = this.item.title;
         if(info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
         } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
         }

         this.activity.infoComment = "";
         this.activity.infoDescription = this.item.description;
         // updateTrackInfo runs only after every field is set, and showingInfo is set before the
         // dialog is shown.
         AudioplayerActivity.updateTrackInfo(this.activity);
         this.activity.showingInfo = true;
         AudioplayerActivity.resetInfoDialog(this.activity);
         this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
      }
   }

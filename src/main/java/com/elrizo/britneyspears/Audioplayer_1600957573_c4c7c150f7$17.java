/*
 * Fills the activity's info fields when track info arrives and opens the track-info dialog. It
 * first removes the looking-up dialog and marks the lookup finished, then takes the title and
 * description from the item and the artist, album and year from trackInfo, and always clears the
 * comment. updateTrackInfo, showingInfo and resetInfoDialog follow before showDialog.
 */
package com.elrizo.britneyspears;

final class Audioplayer_1600957573_c4c7c150f7$17
    implements InfoCallback {
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1600957573_c4c7c150f7$17(AudioplayerActivity activity,
                                       AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * A null trackInfo still opens dialog 2, with artist, album and year set to empty strings
   * rather than null.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
    AudioplayerActivity.onTrackLookupFinished(activity);
    activity.infoTitle = item.title;
    if (trackInfo != null) {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoYear = trackInfo.year;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    activity.infoComment = "";
    activity.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(activity);
    activity.showingInfo = true;
    AudioplayerActivity.resetInfoDialog(activity);
    activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}

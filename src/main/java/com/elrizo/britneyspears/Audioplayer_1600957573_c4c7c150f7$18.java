package com.elrizo.britneyspears;

final class Audioplayer_1600957573_c4c7c150f7$18
    implements Runnable {
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1600957573_c4c7c150f7$18(AudioplayerActivity activity,
                                       AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fallback that shows dialog 2 with only the item's title and description. Unlike the track-info
   * callback, resetInfoDialog runs here before the fields are filled in.
   */
  @Override
  public final void run() {
    activity.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
    AudioplayerActivity.onTrackLookupFinished(activity);
    AudioplayerActivity.resetInfoDialog(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(activity);
    activity.showingInfo = true;
    activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}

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
   * callback, access$5500 runs here before the fields are filled in.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    AudioplayerActivity.access$5300(activity);
    AudioplayerActivity.access$5500(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    AudioplayerActivity.access$5100(activity);
    activity.showingInfo = true;
    activity.showDialog(2);
  }
}

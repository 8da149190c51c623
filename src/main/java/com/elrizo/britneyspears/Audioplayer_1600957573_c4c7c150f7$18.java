package com.elrizo.britneyspears;

final class Audioplayer_1600957573_c4c7c150f7$18
    implements Runnable {
  final Audioplayer_1600957573_c4c7c150f7 activity;
  final AudioItem item;

  Audioplayer_1600957573_c4c7c150f7$18(Audioplayer_1600957573_c4c7c150f7 activity,
                                       AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fallback that shows dialog 2 with only the item's title and location. Unlike the track-info
   * callback, access$5500 runs here before the fields are filled in.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    Audioplayer_1600957573_c4c7c150f7.access$5300(activity);
    Audioplayer_1600957573_c4c7c150f7.access$5500(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoLocation = item.location;
    Audioplayer_1600957573_c4c7c150f7.access$5100(activity);
    activity.infoDialogRequested = true;
    activity.showDialog(2);
  }
}

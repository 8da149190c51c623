package com.elrizo.britneyspears;

final class Audioplayer_1600957573_c4c7c150f7$17
    implements InfoCallback {
  final Audioplayer_1600957573_c4c7c150f7 activity;
  final AudioItem item;

  Audioplayer_1600957573_c4c7c150f7$17(Audioplayer_1600957573_c4c7c150f7 activity,
                                       AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * A null trackInfo still opens dialog 2, with artist, album and genre set to empty strings
   * rather than null.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Audioplayer_1600957573_c4c7c150f7.access$5300(activity);
    activity.infoTitle = item.title;
    if (trackInfo != null) {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoGenre = trackInfo.genre;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    // Always cleared, so a comment from an earlier track is never carried over.
    activity.infoComment = "";
    activity.infoLocation = item.location;
    Audioplayer_1600957573_c4c7c150f7.access$5100(activity);
    activity.infoDialogRequested = true;
    Audioplayer_1600957573_c4c7c150f7.access$5500(activity);
    activity.showDialog(2);
  }
}

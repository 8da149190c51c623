package com.elrizo.britneyspears;

/**
 * This fills the same fields with no track info. Only title and description come from the item,
 * the rest are empty, and resetInfoDialog runs before they are set.
 */
final class Audioplayer_1600875468_8193539650$18 implements Runnable {
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1600875468_8193539650$18(AudioplayerActivity outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
    AudioplayerActivity.onTrackLookupFinished(outer);
    AudioplayerActivity.resetInfoDialog(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = ""; outer.infoAlbum = ""; outer.infoYear = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(outer);
    outer.showingInfo = true;
    outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}

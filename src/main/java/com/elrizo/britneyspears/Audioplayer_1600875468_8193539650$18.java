package com.elrizo.britneyspears;

/**
 * This fills the same fields with no track info. Only title and location come from the item, the
 * rest are empty, and clearTrackState runs before they are set.
 */
final class Audioplayer_1600875468_8193539650$18 implements Runnable {
  final Audioplayer_1600875468_8193539650 outer;
  final AudioItem item;

  Audioplayer_1600875468_8193539650$18(Audioplayer_1600875468_8193539650 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audioplayer_1600875468_8193539650.resetTrackState(outer);
    Audioplayer_1600875468_8193539650.clearTrackState(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = ""; outer.trackAlbum = ""; outer.trackYear = "";
    outer.trackComment = "";
    outer.trackLocation = item.location;
    Audioplayer_1600875468_8193539650.showTrackState(outer);
    outer.trackDataPending = true;
    outer.showDialog(2);
  }
}

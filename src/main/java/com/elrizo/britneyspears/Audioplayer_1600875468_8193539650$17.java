package com.elrizo.britneyspears;

/**
 * Fills the track fields from the looked-up {@link TrackInfo} of an {@link AudioItem}
 * and shows the dialog.
 */
final class Audioplayer_1600875468_8193539650$17 implements InfoCallback {
  final Audioplayer_1600875468_8193539650 outer;
  final AudioItem item;

  Audioplayer_1600875468_8193539650$17(Audioplayer_1600875468_8193539650 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Dialog 3 is removed first and dialog 2 is shown last. A null trackInfo blanks artist, album
   * and year, and the comment is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    Audioplayer_1600875468_8193539650.resetTrackState(outer);
    outer.trackTitle = item.title;
    if (trackInfo != null) {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    } else {
      outer.trackArtist = ""; outer.trackAlbum = ""; outer.trackYear = "";
    }
    outer.trackComment = "";
    outer.trackLocation = item.location;
    Audioplayer_1600875468_8193539650.showTrackState(outer);
    outer.trackDataPending = true;
    // clearTrackState runs here after showTrackState and after the pending flag is set.
    Audioplayer_1600875468_8193539650.clearTrackState(outer);
    outer.showDialog(2);
  }
}

package com.elrizo.britneyspears;

/**
 * Fills the track fields from the looked-up {@link TrackInfo} of an {@link AudioItem}
 * and shows the dialog.
 */
final class Audioplayer_1600875468_8193539650$17 implements InfoCallback {
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1600875468_8193539650$17(AudioplayerActivity outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Dialog 3 is removed first and dialog 2 is shown last. A null trackInfo blanks artist, album
   * and year, and the comment is always cleared.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
    AudioplayerActivity.onTrackLookupFinished(outer);
    outer.infoTitle = item.title;
    if (trackInfo != null) {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoYear = trackInfo.year;
    } else {
      outer.infoArtist = ""; outer.infoAlbum = ""; outer.infoYear = "";
    }
    outer.infoComment = "";
    outer.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(outer);
    outer.showingInfo = true;
    // resetInfoDialog runs here after updateTrackInfo and after showingInfo is set.
    AudioplayerActivity.resetInfoDialog(outer);
    outer.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}

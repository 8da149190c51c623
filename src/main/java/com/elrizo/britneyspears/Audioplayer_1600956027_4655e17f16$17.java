/*
 * Handles a finished track-info lookup for one audio item: removes the DIALOG_LOOKING_UP dialog,
 * fills the activity's info fields from the item and the returned track info, then shows the track
 * info dialog.
 */
package com.elrizo.britneyspears;

final class Audioplayer_1600956027_4655e17f16$17 implements InfoCallback {
  final AudioplayerActivity owner;
  final AudioItem item;

  Audioplayer_1600956027_4655e17f16$17(AudioplayerActivity owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Closes dialog 3 and opens dialog 2 with the item's title and description. A null track info
   * leaves artist, album and year blank.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
    AudioplayerActivity.onTrackLookupFinished(owner);
    owner.infoTitle = item.title;

    if (trackInfo != null)
    {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoYear = trackInfo.year;
    }
    else
    {
      owner.infoYear = "";
      owner.infoAlbum = "";
      owner.infoArtist = "";
    }
    // The comment is always cleared, because the track info supplies none.
    owner.infoComment = "";
    owner.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(owner);
    owner.showingInfo = true;
    AudioplayerActivity.resetInfoDialog(owner);
    owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}

/*
 * Takes a track info result for one item, closes the looking-up dialog, fills the activity's info
 * fields and shows the track info dialog.
 */
package com.elrizo.britneyspears;

final class TrackInfoResultHandler implements InfoCallback {

  private AudioplayerActivity owner;
  private AudioItem item;

  TrackInfoResultHandler(AudioplayerActivity owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {

    owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
    AudioplayerActivity.onTrackLookupFinished(owner);
    owner.infoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year empty.
    if (info != null) {
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
      owner.infoYear = info.year;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoComment = "";
    owner.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(owner);
    owner.showingInfo = true;
    // Unlike TrackInfoDialogUpdater, the reset here comes after the fields are set.
    AudioplayerActivity.resetInfoDialog(owner);
    owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }
}

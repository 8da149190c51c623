/*
 * Runnable that closes the looking-up dialog and shows the track info dialog for an item using
 * only its own title and description.
 */
package com.elrizo.britneyspears;

final class TrackInfoDialogUpdater implements Runnable {
  
  private AudioplayerActivity owner;
  private AudioItem item;
  
  TrackInfoDialogUpdater(AudioplayerActivity owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
    AudioplayerActivity.onTrackLookupFinished(owner);
    AudioplayerActivity.resetInfoDialog(owner);
    owner.infoTitle = item.title;
    // Empty strings rather than null blank the lookup-only fields.
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";
    owner.infoComment = "";
    owner.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(owner);
    owner.showingInfo = true;
    owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
  }

}

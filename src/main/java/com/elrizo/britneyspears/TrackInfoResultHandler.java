package com.elrizo.britneyspears;

/**
 * Fills the owner's info fields from a lookup result and then shows dialog 2, after removing
 * dialog 3.
 */
final class TrackInfoResultHandler implements InfoCallback {

  private Audioplayer_1600958914_2f94292b4f owner;
  private AudioItem item;

  TrackInfoResultHandler(Audioplayer_1600958914_2f94292b4f owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfo(TrackInfo info) {

    owner.removeDialog(3);
    owner.hideTrackInfoRow();
    owner.infoTitle = item.title;
    if (info != null) {
      owner.infoArtist = info.artist;
      owner.infoAlbum = info.album;
      owner.infoGenre = info.genre;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    owner.infoComment = "";
    owner.infoCopyright = item.copyright;
    owner.updateCopyright();
    owner.infoAvailable = true;
    // Every field is set before showDialog, so the dialog shows this item's values.
    owner.resetInfoDialog();
    owner.showDialog(2);
  }
}

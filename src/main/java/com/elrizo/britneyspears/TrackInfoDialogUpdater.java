package com.elrizo.britneyspears;

final class TrackInfoDialogUpdater implements Runnable {
  
  private Audioplayer_1600958914_2f94292b4f owner;
  private AudioItem item;
  
  TrackInfoDialogUpdater(Audioplayer_1600958914_2f94292b4f owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.hideTrackInfoRow();
    owner.resetInfoDialog();
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoCopyright = item.copyright;
    owner.updateCopyright();
    owner.infoAvailable = true;
    owner.showDialog(2);
  }

}

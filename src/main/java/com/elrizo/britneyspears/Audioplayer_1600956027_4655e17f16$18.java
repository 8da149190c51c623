package com.elrizo.britneyspears;

/**
 * The fallback shows dialog 2 with only the item's title and description. Artist, album, year and
 * comment are blank.
 */
final class TrackInfoFallback implements Runnable {
  final AudioplayerActivity owner;
  final AudioItem item;

  TrackInfoFallback(AudioplayerActivity owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
    AudioplayerActivity.onTrackLookupFinished(owner);
    AudioplayerActivity.resetInfoDialog(owner);
    owner.infoTitle = item.title;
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

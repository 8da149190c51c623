package com.elrizo.britneyspears;

/**
 * The fallback shows dialog 2 with only the item's title and description. Artist, album, year and
 * comment are blank.
 */
final class TrackInfoFallback implements Runnable {
  final AudioplayerActivity this$0;
  final AudioItem val$item;

  TrackInfoFallback(AudioplayerActivity this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    AudioplayerActivity.onTrackLookupFinished(this$0);
    AudioplayerActivity.resetInfoDialog(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    AudioplayerActivity.updateTrackInfo(this$0);
    this$0.showingInfo = true;
    this$0.showDialog(2);
  }
}

package com.elrizo.britneyspears;

final class Audioplayer_1600956027_4655e17f16$17 implements InfoCallback {
  final AudioplayerActivity this$0;
  final AudioItem val$item;

  Audioplayer_1600956027_4655e17f16$17(AudioplayerActivity this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  /**
   * Closes dialog 3 and opens dialog 2 with the item's title and description. A null track info
   * leaves artist, album and year blank.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    AudioplayerActivity.onTrackLookupFinished(this$0);
    this$0.infoTitle = val$item.title;

    if (paramTrackInfo != null)
    {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoYear = paramTrackInfo.year;
    }
    else
    {
      String str = "";
      this$0.infoYear = str;
      this$0.infoAlbum = str;
      this$0.infoArtist = str;
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    AudioplayerActivity.updateTrackInfo(this$0);
    this$0.showingInfo = true;
    AudioplayerActivity.resetInfoDialog(this$0);
    this$0.showDialog(2);
  }
}

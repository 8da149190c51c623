package com.elrizo.britneyspears;

final class TrackInfoCallback implements InfoCallback {
  final Audioplayer_1600956027_4655e17f16 this$0;
  final AudioItem val$item;

  TrackInfoCallback(Audioplayer_1600956027_4655e17f16 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  /**
   * Closes dialog 3 and opens dialog 2 with the item's title and path. A null track info leaves
   * artist, album and description blank.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this$0.removeDialog(3);
    Audioplayer_1600956027_4655e17f16.access$5300(this$0);
    this$0.infoTitle = val$item.title;

    if (paramTrackInfo != null)
    {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoDescription = paramTrackInfo.description;
    }
    else
    {
      String str = "";
      this$0.infoDescription = str;
      this$0.infoAlbum = str;
      this$0.infoArtist = str;
    }
    this$0.infoComment = "";
    this$0.infoPath = val$item.path;
    Audioplayer_1600956027_4655e17f16.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audioplayer_1600956027_4655e17f16.access$5500(this$0);
    this$0.showDialog(2);
  }
}

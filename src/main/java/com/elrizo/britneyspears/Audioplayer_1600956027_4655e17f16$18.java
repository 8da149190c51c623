package com.elrizo.britneyspears;

/**
 * The fallback shows dialog 2 with only the item's title and path. Artist, album, description and
 * comment are blank.
 */
final class TrackInfoFallback implements Runnable {
  final Audioplayer_1600956027_4655e17f16 this$0;
  final AudioItem val$item;

  TrackInfoFallback(Audioplayer_1600956027_4655e17f16 this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1600956027_4655e17f16.access$5300(this$0);
    Audioplayer_1600956027_4655e17f16.access$5500(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoDescription = "";
    this$0.infoComment = "";
    this$0.infoPath = val$item.path;
    Audioplayer_1600956027_4655e17f16.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}

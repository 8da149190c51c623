package com.elrizo.britneyspears;

final class Audioplayer_1600881835_3b90a1c3cc$18 implements Runnable {
    final Audioplayer_1600881835_3b90a1c3cc this$0;
    
    final AudioItem val$item;
    
    Audioplayer_1600881835_3b90a1c3cc$18(Audioplayer_1600881835_3b90a1c3cc paramAudioplayer,
            AudioItem paramAudioItem) {
        this.this$0 = paramAudioplayer;
        this.val$item = paramAudioItem;
    }
    
    @Override
    public final void run() {
        // Same fields as the TrackInfo callback, but everything except title and path is empty.
        // Here access$5500 runs before the fields are filled.
        this.this$0.removeDialog(3);
        Audioplayer_1600881835_3b90a1c3cc.access$5300(this.this$0);
        Audioplayer_1600881835_3b90a1c3cc.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1600881835_3b90a1c3cc.access$5100(this.this$0);
        this.this$0.infoAvailable = true;
        this.this$0.showDialog(2);
    }
}

package com.elrizo.britneyspears;

final class Audioplayer_1600881835_3b90a1c3cc$17 implements InfoCallback {
    final Audioplayer_1600881835_3b90a1c3cc this$0;
    
    final AudioItem val$item;
    
    Audioplayer_1600881835_3b90a1c3cc$17(Audioplayer_1600881835_3b90a1c3cc paramAudioplayer, AudioItem paramAudioItem) {
        this.this$0 = paramAudioplayer;
        this.val$item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // A null info clears artist, album and genre to empty strings, so no values from an
        // earlier item remain. infoAvailable is set only after every field is filled.
        this.this$0.removeDialog(3);
        Audioplayer_1600881835_3b90a1c3cc.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$item.path;
        Audioplayer_1600881835_3b90a1c3cc.access$5100(this.this$0);
        this.this$0.infoAvailable = true;
        Audioplayer_1600881835_3b90a1c3cc.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}

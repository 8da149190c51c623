package com.elrizo.britneyspears;

final class Audioplayer_1600881835_3b90a1c3cc$18 implements Runnable {
    final AudioplayerActivity this$0;
    
    final AudioItem val$item;
    
    Audioplayer_1600881835_3b90a1c3cc$18(AudioplayerActivity paramAudioplayer,
            AudioItem paramAudioItem) {
        this.this$0 = paramAudioplayer;
        this.val$item = paramAudioItem;
    }
    
    @Override
    public final void run() {
        // Same fields as the TrackInfo callback, but everything except title and description is empty.
        // Here resetInfoDialog runs before the fields are filled.
        this.this$0.removeDialog(3);
        AudioplayerActivity.onTrackLookupFinished(this.this$0);
        AudioplayerActivity.resetInfoDialog(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        AudioplayerActivity.updateTrackInfo(this.this$0);
        this.this$0.showingInfo = true;
        this.this$0.showDialog(2);
    }
}

package com.elrizo.britneyspears;

final class Audioplayer_1600881835_3b90a1c3cc$17 implements InfoCallback {
    final AudioplayerActivity this$0;
    
    final AudioItem val$item;
    
    Audioplayer_1600881835_3b90a1c3cc$17(AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem) {
        this.this$0 = paramAudioplayer;
        this.val$item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // A null info clears artist, album and year to empty strings, so no values from an
        // earlier item remain. showingInfo is set only after every field is filled.
        this.this$0.removeDialog(3);
        AudioplayerActivity.onTrackLookupFinished(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        AudioplayerActivity.updateTrackInfo(this.this$0);
        this.this$0.showingInfo = true;
        AudioplayerActivity.resetInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}

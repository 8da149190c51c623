package com.elrizo.britneyspears;

final class Audioplayer_1600881835_3b90a1c3cc$18 implements Runnable {
    final AudioplayerActivity owner;
    
    final AudioItem item;
    
    Audioplayer_1600881835_3b90a1c3cc$18(AudioplayerActivity owner,
            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same fields as the TrackInfo callback, but everything except title and description is empty.
        // Here resetInfoDialog runs before the fields are filled.
        this.owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
        AudioplayerActivity.onTrackLookupFinished(this.owner);
        AudioplayerActivity.resetInfoDialog(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.owner);
        this.owner.showingInfo = true;
        this.owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}

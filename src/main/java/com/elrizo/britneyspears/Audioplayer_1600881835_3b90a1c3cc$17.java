package com.elrizo.britneyspears;

final class Audioplayer_1600881835_3b90a1c3cc$17 implements InfoCallback {
    final AudioplayerActivity owner;
    
    final AudioItem item;
    
    Audioplayer_1600881835_3b90a1c3cc$17(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // A null info clears artist, album and year to empty strings, so no values from an
        // earlier item remain. showingInfo is set only after every field is filled.
        this.owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
        AudioplayerActivity.onTrackLookupFinished(this.owner);
        this.owner.infoTitle = this.item.title;
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoYear = info.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.owner);
        this.owner.showingInfo = true;
        AudioplayerActivity.resetInfoDialog(this.owner);
        this.owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}

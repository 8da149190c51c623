package com.elrizo.britneyspears;

final class Audioplayer_1600960301_894d2f0f65$17 implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1600960301_894d2f0f65 activity;
    final /* synthetic */ AudioItem item;

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        this.activity.removeDialog(3);
        com.elrizo.britneyspears.Audioplayer_1600960301_894d2f0f65.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // Always cleared, even when track info was found.
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        com.elrizo.britneyspears.Audioplayer_1600960301_894d2f0f65.access$5100(this.activity);
        // Set only after every info field is filled, so a reader of trackInfoReady sees complete
        // data.
        this.activity.trackInfoReady = true;
        com.elrizo.britneyspears.Audioplayer_1600960301_894d2f0f65.access$5500(this.activity);
        this.activity.showDialog(2);
    }

    Audioplayer_1600960301_894d2f0f65$17(final Audioplayer_1600960301_894d2f0f65 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}

package com.elrizo.britneyspears;

final class Audioplayer_1600960301_894d2f0f65$18 implements Runnable {
    final /* synthetic */ Audioplayer_1600960301_894d2f0f65 activity;
    final /* synthetic */ AudioItem item;

    @Override
	public final void run() {
        this.activity.removeDialog(3);
        com.elrizo.britneyspears.Audioplayer_1600960301_894d2f0f65.access$5300(this.activity);
        com.elrizo.britneyspears.Audioplayer_1600960301_894d2f0f65.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        com.elrizo.britneyspears.Audioplayer_1600960301_894d2f0f65.access$5100(this.activity);
        // Set after all fields are filled and before dialog 2 is shown.
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }

    Audioplayer_1600960301_894d2f0f65$18(final Audioplayer_1600960301_894d2f0f65 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}

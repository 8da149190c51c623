package com.elrizo.britneyspears;

/**
 * Fills the outer class's info fields for one item from a track lookup, then shows dialog 2 in
 * place of dialog 3.
 */
final class Audioplayer_1600950414_127f8e3acd$17 implements InfoCallback {

	 final AudioplayerActivity this$0;
	 final AudioItem item;

	    Audioplayer_1600950414_127f8e3acd$17(AudioplayerActivity audioplayer_1600950414_127f8e3acd, AudioItem audioitem)
	    {
	        this$0 = audioplayer_1600950414_127f8e3acd;
	        item = audioitem;
	    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        AudioplayerActivity.onTrackLookupFinished(this$0);
        this$0.infoTitle = item.title;
        // A null result clears artist, album and year, so values from a previous item are not
        // shown.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // The comment is always cleared, because a TrackInfo supplies none here.
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(this$0);
        // Set only after every info field has been assigned.
        this$0.showingInfo = true;
        AudioplayerActivity.resetInfoDialog(this$0);
        this$0.showDialog(2);
    }

}

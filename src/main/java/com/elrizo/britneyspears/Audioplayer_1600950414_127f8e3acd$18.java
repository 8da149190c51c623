package com.elrizo.britneyspears;

/**
 * Fallback that shows the item's title and description with all other info fields blank, without any
 * TrackInfo.
 */
final class Audioplayer_1600950414_127f8e3acd$18 implements Runnable {

	 final AudioplayerActivity this$0;
	 final AudioItem item;

	    Audioplayer_1600950414_127f8e3acd$18(AudioplayerActivity audioplayer_1600950414_127f8e3acd, AudioItem audioitem)
	    {
	        this$0 = audioplayer_1600950414_127f8e3acd;
	        item = audioitem;
	    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never displayed together.
        this$0.removeDialog(3);
        AudioplayerActivity.onTrackLookupFinished(this$0);
        AudioplayerActivity.resetInfoDialog(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(this$0);
        this$0.showingInfo = true;
        this$0.showDialog(2);
    }

}

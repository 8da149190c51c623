/*
 * Ends a track lookup without data: it removes the lookup progress dialog, calls
 * onTrackLookupFinished and resets the info dialog before filling the fields. It then refreshes
 * the fields with updateTrackInfo, sets showingInfo and opens DIALOG_TRACK_INFO. Here the reset
 * comes before the fields are set, whereas the TrackInfo callback resets after updating them.
 */
package com.elrizo.britneyspears;

/**
 * Fallback that shows the item's title and description with all other info fields blank, without any
 * TrackInfo.
 */
final class Audioplayer_1600950414_127f8e3acd$18 implements Runnable {

	 final AudioplayerActivity owner;
	 final AudioItem item;

	    Audioplayer_1600950414_127f8e3acd$18(AudioplayerActivity activity, AudioItem audioitem)
	    {
	        owner = activity;
	        item = audioitem;
	    }

    @Override
    public final void run()
    {
        owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
        AudioplayerActivity.onTrackLookupFinished(owner);
        AudioplayerActivity.resetInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(owner);
        owner.showingInfo = true;
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

}

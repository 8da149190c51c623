/*
 * Takes the result of a track-info lookup for one AudioItem and shows it in the activity's
 * track-info dialog. It removes the lookup progress dialog and ends the lookup, then fills the
 * activity's info fields from the item's title and description and the TrackInfo's artist, album
 * and year. Finally it refreshes them through updateTrackInfo and resetInfoDialog, sets
 * showingInfo and opens DIALOG_TRACK_INFO.
 */
package com.elrizo.britneyspears;

final class Audioplayer_1600950414_127f8e3acd$17 implements InfoCallback {

	 final AudioplayerActivity owner;
	 final AudioItem item;

	    Audioplayer_1600950414_127f8e3acd$17(AudioplayerActivity activity, AudioItem audioitem)
	    {
	        owner = activity;
	        item = audioitem;
	    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
        AudioplayerActivity.onTrackLookupFinished(owner);
        owner.infoTitle = item.title;
        // A null result clears artist, album and year, so values from a previous item are not
        // shown.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The comment field is cleared whether or not a TrackInfo arrived.
        owner.infoComment = "";
        owner.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(owner);
        owner.showingInfo = true;
        AudioplayerActivity.resetInfoDialog(owner);
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

}

/*
 * Takes a track info lookup result and opens the owner's track info dialog. The title and
 * description come from the AudioItem. Artist, album and year come from the TrackInfo.
 */
package com.elrizo.britneyspears;

final class AudioItemInfoCallback implements InfoCallback
{
	final AudioplayerActivity owner;
	final AudioItem           item;

	AudioItemInfoCallback(AudioplayerActivity act, AudioItem item) {
		owner = act;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo info ) {
		owner.removeDialog( AudioplayerActivity.DIALOG_LOOKING_UP );
		AudioplayerActivity.onTrackLookupFinished( owner );
		owner.infoTitle = item.title;
		if (info != null) {
			owner.infoArtist = info.artist; 
			owner.infoAlbum  = info.album; 
			owner.infoYear   = info.year; 
		} else {
			owner.infoArtist = "";
			owner.infoAlbum  = "";
			owner.infoYear   = "";
		}
		owner.infoComment     = "";
		owner.infoDescription = item.description; 
		AudioplayerActivity.updateTrackInfo( owner );
		owner.showingInfo     = true; 
		// Unlike AudioItemDialogRunnable, the dialog is reset after the fields are set and
		// updated.
		AudioplayerActivity.resetInfoDialog( owner );
		owner.showDialog( AudioplayerActivity.DIALOG_TRACK_INFO );
	}
}

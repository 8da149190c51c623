/*
 * Runnable that closes the looking-up dialog and opens the track info dialog for an AudioItem,
 * filling only its title and description and leaving artist, album, year and comment empty.
 */
package com.elrizo.britneyspears;

final class AudioItemDialogRunnable implements Runnable
{
	final AudioplayerActivity owner;
	final AudioItem           item;

	AudioItemDialogRunnable(AudioplayerActivity act, AudioItem item) {
		owner = act;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog( AudioplayerActivity.DIALOG_LOOKING_UP );
		AudioplayerActivity.onTrackLookupFinished( owner );
		AudioplayerActivity.resetInfoDialog( owner );
		owner.infoTitle       = item.title;
		owner.infoArtist      = ""; 
		owner.infoAlbum       = ""; 
		owner.infoYear        = ""; 
		owner.infoComment     = ""; 
		owner.infoDescription = item.description; 
		// Called after every info field is assigned and before the dialog is shown.
		AudioplayerActivity.updateTrackInfo( owner );
		owner.showingInfo     = true;
		owner.showDialog( AudioplayerActivity.DIALOG_TRACK_INFO );			
	}
}

/*
 * Handles the track info for one item: it closes the looking-up dialog, fills the activity's info
 * fields from the item and the returned TrackInfo, and opens the track info dialog. Title and
 * description always come from the item, and a null TrackInfo leaves artist, album and year empty.
 */
package com.elrizo.britneyspears;

final class Audioplayer_1600960301_894d2f0f65$17 implements InfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
        AudioplayerActivity.onTrackLookupFinished(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The comment field is cleared whichever branch ran.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.activity);
        // Set only after every info field is filled, so a reader of showingInfo sees complete
        // data.
        this.activity.showingInfo = true;
        // The info dialog is reset only after all fields are filled and showingInfo is set.
        AudioplayerActivity.resetInfoDialog(this.activity);
        this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1600960301_894d2f0f65$17(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}

/*
 * Shows the track info dialog with only the item's own title and description, clearing artist,
 * album, year and comment.
 */
package com.elrizo.britneyspears;

final class Audioplayer_1600960301_894d2f0f65$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    @Override
	public final void run() {
        this.activity.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
        AudioplayerActivity.onTrackLookupFinished(this.activity);
        // Unlike the InfoCallback path, the info dialog is reset before the fields are filled
        // rather than after.
        AudioplayerActivity.resetInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.activity);
        this.activity.showingInfo = true;
        this.activity.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }

    Audioplayer_1600960301_894d2f0f65$18(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}

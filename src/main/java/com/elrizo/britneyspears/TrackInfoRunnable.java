/*
 * Shows the track info dialog with only the item's own title and description, leaving artist,
 * album, year and comment blank, after closing the lookup dialog.
 */
package com.elrizo.britneyspears;

final class TrackInfoRunnable implements Runnable
{
    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoRunnable(final AudioplayerActivity owner,
                      final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run ()
    {
        owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
        AudioplayerActivity.onTrackLookupFinished(owner);
        // Unlike TrackInfoCallback, this resets the dialog before the fields are filled rather
        // than after.
        AudioplayerActivity.resetInfoDialog(owner);
        owner.infoTitle = item.title;
        // No track info available, so only the item's own details are shown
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

/*
 * Fills the activity's info fields from a fetched track's details and shows the track info dialog,
 * after closing the lookup dialog and reporting that the lookup finished.
 */
package com.elrizo.britneyspears;

final class TrackInfoCallback implements InfoCallback
{
    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoCallback(final AudioplayerActivity owner,
                      final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
        AudioplayerActivity.onTrackLookupFinished(owner);
        // Title and description always come from the item and the comment is always blanked; only
        // artist, album and year come from the result.
        owner.infoTitle = item.title;
        // A null result clears artist, album and year so values from a previous track are not
        // shown.
        if (result != null)
        {
            owner.infoArtist = result.artist;
            owner.infoAlbum = result.album;
            owner.infoYear = result.year;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(owner);
        owner.showingInfo = true;
        // The dialog is reset after the fields are filled, the reverse of the order used in
        // TrackInfoRunnable.
        AudioplayerActivity.resetInfoDialog(owner);
        owner.showDialog(AudioplayerActivity.DIALOG_TRACK_INFO);
    }
}

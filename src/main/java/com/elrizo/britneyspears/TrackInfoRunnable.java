package com.elrizo.britneyspears;

/**
 * Shows an item's own title and description when no fetched track info is used.
 */
final class TrackInfoRunnable implements Runnable
{
    final Audioplayer_1600954999_f5739caaf8 owner;
    final AudioItem item;

    TrackInfoRunnable(final Audioplayer_1600954999_f5739caaf8 owner,
                      final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run ()
    {
        owner.removeDialog(3);
        owner.onTrackLookupFinished();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        // No track info available, so only the item's own details are shown
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        // All fields are set before updateTrackInfo and showDialog read them.
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}

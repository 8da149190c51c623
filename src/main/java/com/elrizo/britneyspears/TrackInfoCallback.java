package com.elrizo.britneyspears;

/**
 * Fills the owner's track fields from a lookup result, then shows the details.
 */
final class TrackInfoCallback implements InfoCallback
{
    final Audioplayer_1600954999_f5739caaf8 owner;
    final AudioItem item;

    TrackInfoCallback(final Audioplayer_1600954999_f5739caaf8 owner,
                      final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result)
    {
        owner.removeDialog(3);
        owner.onTrackLookupFinished();
        owner.trackTitle = item.title;
        // A null result clears artist, album and genre so values from a previous track are not
        // shown.
        if (result != null)
        {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackGenre = result.genre;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        // All fields are set before updateTrackInfo and showDialog read them.
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}

package com.elrizo.britneyspears;

import android.widget.Toast;

/**
 * Unlike the success paths, leaves the info fields and showingInfo untouched and only
 * notifies the user.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final AudioplayerActivity owner;

    TrackInfoErrorRunnable(final AudioplayerActivity owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run ()
    {
        owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);

        // Tell the user the track info could not be fetched
        Toast
                .makeText(
                        owner,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG)
                .show();

    }

}

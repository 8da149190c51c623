/*
 * Closes the looking-up dialog and shows a long toast saying the track info could not be obtained.
 */
package com.elrizo.britneyspears;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final AudioplayerActivity owner;

	TrackInfoFailedRunnable(AudioplayerActivity act){
		owner = act;
	}

	@Override
	public final void run() {
		owner.removeDialog( AudioplayerActivity.DIALOG_LOOKING_UP );
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

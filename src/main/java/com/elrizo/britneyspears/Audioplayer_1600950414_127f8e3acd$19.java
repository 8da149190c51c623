package com.elrizo.britneyspears;

import android.widget.Toast;

final class Audioplayer_1600950414_127f8e3acd$19 implements Runnable {

	 final AudioplayerActivity owner;

    Audioplayer_1600950414_127f8e3acd$19(AudioplayerActivity activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
        // Dialog 3 is removed first so the toast is not hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}

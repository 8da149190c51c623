package com.elrizo.britneyspears;

import android.widget.Toast;

final class Audioplayer_1600960301_894d2f0f65$19 implements Runnable {
    final AudioplayerActivity activity;

    @Override
	public final void run() {
        // Only closes dialog 3 and shows the toast. The info fields and showingInfo are left
        // unchanged.
        this.activity.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1600960301_894d2f0f65$19(final AudioplayerActivity activity) {
        this.activity = activity;
    }
}

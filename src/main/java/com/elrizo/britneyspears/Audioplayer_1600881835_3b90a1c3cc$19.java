package com.elrizo.britneyspears;

import android.widget.Toast;

final class Audioplayer_1600881835_3b90a1c3cc$19 implements Runnable {
    final AudioplayerActivity owner;
    
    Audioplayer_1600881835_3b90a1c3cc$19(AudioplayerActivity owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Only closes dialog 3 and shows a toast. None of the info fields or showingInfo change.
        this.owner.removeDialog(AudioplayerActivity.DIALOG_LOOKING_UP);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

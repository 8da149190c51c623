package com.elrizo.britneyspears;

import android.widget.Toast;

final class Audioplayer_1600881835_3b90a1c3cc$19 implements Runnable {
    final AudioplayerActivity this$0;
    
    Audioplayer_1600881835_3b90a1c3cc$19(AudioplayerActivity paramAudioplayer) {
        this.this$0 = paramAudioplayer;
    }
    
    @Override
    public final void run() {
        // Only closes dialog 3 and shows a toast. None of the info fields or showingInfo change.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}

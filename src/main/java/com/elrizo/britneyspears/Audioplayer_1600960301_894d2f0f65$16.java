package com.elrizo.britneyspears;

final class Audioplayer_1600960301_894d2f0f65$16 implements ItemCallback {
    final /* synthetic */ Audioplayer_1600960301_894d2f0f65 activity;
    final /* synthetic */ AudioItem item;

    @Override
	public final void onResult(final PlaylistResult playListResult) {
        Audioplayer_1600960301_894d2f0f65.access$3300(this.activity, this.item, playListResult);
    }

	@Override
	public final void onMessage(final String s, final int n) {
        // Codes -3 and -1 share one branch and store the message. Any other code is ignored.
        switch (n) {
            case -3:
            case -1: {
                // Overwrites any earlier message instead of appending to it.
                this.activity.errorMessage = s;
            }
        }
    }

    Audioplayer_1600960301_894d2f0f65$16(final Audioplayer_1600960301_894d2f0f65 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}

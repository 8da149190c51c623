package com.elrizo.britneyspears;

final class Audioplayer_1600960301_894d2f0f65$16 implements TrackLookup.TrackLookupCallback {
    final /* synthetic */ AudioplayerActivity activity;
    final /* synthetic */ AudioItem item;

    @Override
	public final void onResult(final ItemResult playListResult) {
        AudioplayerActivity.handleItemResult(this.activity, this.item, playListResult);
    }

	@Override
	public final void onError(final String s, final int n) {
        // Codes -3 and -1 share one branch and store the message. Any other code is ignored.
        switch (n) {
            case -3:
            case -1: {
                // Overwrites any earlier message instead of appending to it.
                this.activity.lookupError = s;
            }
        }
    }

    Audioplayer_1600960301_894d2f0f65$16(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}

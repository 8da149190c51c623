/*
 * Callback for one track lookup on behalf of an activity and an item: a result is passed to
 * AudioplayerActivity.handleItemResult, while an error is handled by its code.
 */
package com.elrizo.britneyspears;

final class Audioplayer_1600960301_894d2f0f65$16 implements TrackLookup.TrackLookupCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    @Override
	public final void onResult(final ItemResult result) {
        AudioplayerActivity.handleItemResult(this.activity, this.item, result);
    }

	@Override
	public final void onError(final String message, final int code) {
        // Only the not-found and unreachable codes store the message in lookupError; any other
        // code is ignored.
        switch (code) {
            case TrackLookup.ERROR_NOT_FOUND:
            case TrackLookup.ERROR_UNREACHABLE: {
                this.activity.lookupError = message;
            }
        }
    }

    Audioplayer_1600960301_894d2f0f65$16(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}

/*
 * Passes a lookup result for an AudioItem on to AudioplayerActivity.handleItemResult.
 */
package com.elrizo.britneyspears;

final class AudioItemTrackLookupCallback implements TrackLookup.TrackLookupCallback
{
	final AudioplayerActivity owner;
	final AudioItem           item;

	AudioItemTrackLookupCallback(AudioplayerActivity act, AudioItem item) {
		owner = act;
		this.item = item;
	}

	@Override
	public final void onResult( final ItemResult result ) {
		AudioplayerActivity.handleItemResult( owner, item, result );
	}

	@Override
	public final void onError( String error, int code ) {
		// Only not-found and unreachable errors are stored on the owner. Any other error code is
		// ignored.
		if (code == TrackLookup.ERROR_NOT_FOUND || code == TrackLookup.ERROR_UNREACHABLE) {
			owner.lookupError = error; 
		}
	}
}

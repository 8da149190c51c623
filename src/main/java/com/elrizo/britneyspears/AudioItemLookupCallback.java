package com.elrizo.britneyspears;

/**
 * Routes lookup results for one item back to its owner.
 */
final class AudioItemLookupCallback implements TrackLookup.TrackLookupCallback
{
	final Audioplayer_1600954999_f5739caaf8 owner;
	final AudioItem item;

	AudioItemLookupCallback (Audioplayer_1600954999_f5739caaf8 _owner,
						AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onPlaylistItemLoaded (ItemResult result)
	{
		owner.onTrackLookupResult(item, result);
	}

	@Override
	public final void onCodeResult (String message,
									int code)
	{
		// Only codes -3 and -1 record a message; other codes are ignored.
		if(code == -3 || code == -1)
			owner.lookupErrorMessage = message;
	}


}

/*
 * Routes the outcome of one audio item's track lookup back to its activity: results go to
 * handleItemResult, and not-found or unreachable errors are stored as the activity's lookup error.
 */
package com.elrizo.britneyspears;

final class AudioItemLookupCallback implements TrackLookup.TrackLookupCallback
{
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioItemLookupCallback (AudioplayerActivity _owner,
						AudioItem _item)
	{
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onResult (ItemResult result)
	{
		AudioplayerActivity.handleItemResult(owner, item, result);
	}

	@Override
	public final void onError (String message,
									int code)
	{
		// Other error codes are dropped, and lookupError keeps its earlier value.
		if(code == TrackLookup.ERROR_NOT_FOUND || code == TrackLookup.ERROR_UNREACHABLE)
			owner.lookupError = message;
	}


}

package com.elrizo.britneyspears;

/**
 * Track lookup callback bound to a single item. Results are passed to the outer class together
 * with that item.
 */
final class Audioplayer_1600950414_127f8e3acd$16 implements TrackLookup.TrackLookupCallback {

	 final AudioplayerActivity owner;
	 final AudioItem item;

	    Audioplayer_1600950414_127f8e3acd$16(AudioplayerActivity activity, AudioItem audioitem)
	    {
	        this.owner = activity;
	        this.item = audioitem;
	    }

    @Override
    public final void onResult(ItemResult result)
    {
        AudioplayerActivity.handleItemResult(owner, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the message. Other error codes are ignored.
        if (code == TrackLookup.ERROR_NOT_FOUND || code == TrackLookup.ERROR_UNREACHABLE)
            owner.lookupError = message;
    }

}

package com.elrizo.britneyspears;

/**
 * Track lookup callback bound to a single item. Results are passed to the outer class together
 * with that item.
 */
final class Audioplayer_1600950414_127f8e3acd$16 implements TrackLookup.TrackLookupCallback {

	 final AudioplayerActivity this$0;
	 final AudioItem item;

	    Audioplayer_1600950414_127f8e3acd$16(AudioplayerActivity audioplayer_1600950414_127f8e3acd, AudioItem audioitem)
	    {
	        this.this$0 = audioplayer_1600950414_127f8e3acd;
	        this.item = audioitem;
	    }

    @Override
    public final void onResult(ItemResult playlistresult)
    {
        AudioplayerActivity.handleItemResult(this$0, item, playlistresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the message. Other error codes are ignored.
        if (i == -3 || i == -1)
            this$0.lookupError = s;
    }

}

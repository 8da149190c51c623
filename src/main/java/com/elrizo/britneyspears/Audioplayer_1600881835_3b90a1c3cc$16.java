package com.elrizo.britneyspears;

final class Audioplayer_1600881835_3b90a1c3cc$16 implements TrackLookup.TrackLookupCallback {
    final AudioplayerActivity owner;
    
    final AudioItem item;
    
    Audioplayer_1600881835_3b90a1c3cc$16(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(ItemResult result) {
        AudioplayerActivity.handleItemResult(this.owner, this.item, result);
    }
    
    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message. Every other code is ignored and leaves
        // lookupError as it was.
        if ((errorCode == TrackLookup.ERROR_NOT_FOUND) || (errorCode == TrackLookup.ERROR_UNREACHABLE)) {
            this.owner.lookupError = message;
        }
    }
}

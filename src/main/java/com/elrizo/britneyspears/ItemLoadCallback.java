/*
 * Passes a track lookup's outcome for one item to its activity: a result goes to the activity's
 * static handler, and some errors are stored as its lookup message.
 */
package com.elrizo.britneyspears;

/**
 * Receives the lookup result for an item and passes it to the player.
 */
final class ItemLoadCallback implements TrackLookup.TrackLookupCallback {

  AudioplayerActivity owner;
  AudioItem item;
  ItemLoadCallback(AudioplayerActivity owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String message, int messageType) {
    // Other error types leave lookupError unchanged.
    if ((messageType == TrackLookup.ERROR_NOT_FOUND)
        || (messageType == TrackLookup.ERROR_UNREACHABLE)) {
      owner.lookupError = message;
    }
  }

  @Override
  public final void onResult(ItemResult itemResult) {
    AudioplayerActivity.handleItemResult(owner, item, itemResult);
  }

}

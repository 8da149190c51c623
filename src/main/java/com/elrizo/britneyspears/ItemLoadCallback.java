package com.elrizo.britneyspears;

/**
 * Receives the lookup result for an item and passes it to the player.
 */
final class ItemLoadCallback implements TrackLookup.TrackLookupCallback {

  Audioplayer_1600958914_2f94292b4f owner;
  AudioItem item;
  ItemLoadCallback(Audioplayer_1600958914_2f94292b4f owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMessage(String message, int messageType) {
    // Only message types -3 and -1 are kept, stored on the owner. All other types are ignored.
    if ((messageType == -3)
        || (messageType == -1)) {
      owner.lookupMessage = message;
    }
  }

  @Override
  public final void onResult(ItemResult itemResult) {
    // The result is passed back together with the item this lookup was made for.
    owner.loadItemResult(item, itemResult);
  }

}

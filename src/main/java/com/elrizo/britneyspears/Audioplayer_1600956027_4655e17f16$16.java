/*
 * Passes a track lookup's result for one audio item to the activity's handleItemResult. A
 * not-found or unreachable error stores its message in lookupError, and other error codes are
 * dropped.
 */
package com.elrizo.britneyspears;

final class ItemResultCallback implements TrackLookup.TrackLookupCallback {
  final AudioplayerActivity owner;
  final AudioItem item;

  ItemResultCallback(AudioplayerActivity owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    AudioplayerActivity.handleItemResult(owner, item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == TrackLookup.ERROR_NOT_FOUND) || (code == TrackLookup.ERROR_UNREACHABLE)) {
      owner.lookupError = message;
    }
  }
}

/*
 * Callback for a track lookup on one item of the player activity: a result goes to
 * handleItemResult along with the activity and item, while an error only stores its message on the
 * activity.
 */
package com.elrizo.britneyspears;

final class Audioplayer_1600957573_c4c7c150f7$16
    implements TrackLookup.TrackLookupCallback {
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1600957573_c4c7c150f7$16(AudioplayerActivity activity,
                                       AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ItemResult result) {
    AudioplayerActivity.handleItemResult(activity, item, result);
  }

  @Override
  public final void onError(String message,
                      int code) {
    // Any other code leaves lookupError as it was.
    if ((code == TrackLookup.ERROR_NOT_FOUND) || (code == TrackLookup.ERROR_UNREACHABLE)) {
      activity.lookupError = message;
    }
  }
}

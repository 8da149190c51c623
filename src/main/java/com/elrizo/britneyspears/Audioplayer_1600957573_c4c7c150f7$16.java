package com.elrizo.britneyspears;

/**
 * Lookup callback for one item. It hands results to the activity and keeps status messages only
 * for codes -3 and -1.
 */
final class Audioplayer_1600957573_c4c7c150f7$16
    implements TrackLookup.TrackLookupCallback {
  final Audioplayer_1600957573_c4c7c150f7 activity;
  final AudioItem item;

  Audioplayer_1600957573_c4c7c150f7$16(Audioplayer_1600957573_c4c7c150f7 activity,
                                       AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ItemResult result) {
    Audioplayer_1600957573_c4c7c150f7.access$3300(activity, item, result);
  }

  @Override
  public final void onStatus(String message,
                      int code) {
    // Any other code leaves lookupMessage as it was.
    if ((code == -3) || (code == -1)) {
      activity.lookupMessage = message;
    }
  }
}

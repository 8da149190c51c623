package com.elrizo.britneyspears;

/**
 * Callback for the track lookup of an {@link AudioItem}.
 */
final class Audioplayer_1600875468_8193539650$16 implements TrackLookup.TrackLookupCallback {
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1600875468_8193539650$16(AudioplayerActivity outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(ItemResult result) {
    AudioplayerActivity.handleItemResult(outer, item, result);
  }

  @Override
  public final void onError(String errorMsg, int num) {
    // only these error codes keep their message
    if (num == TrackLookup.ERROR_NOT_FOUND || num == TrackLookup.ERROR_UNREACHABLE) {
      outer.lookupError = errorMsg;
    }
  }
}

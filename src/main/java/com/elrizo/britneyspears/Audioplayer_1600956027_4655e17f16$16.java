package com.elrizo.britneyspears;

/**
 * Passes the result for the item captured at creation.
 */
final class ItemResultCallback implements TrackLookup.TrackLookupCallback {
  final AudioplayerActivity this$0;
  final AudioItem val$item;

  ItemResultCallback(AudioplayerActivity this$0, AudioItem paramAudioItem) {
    this.this$0 = this$0;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onResult(ItemResult paramPlaylistResult)
  {
    AudioplayerActivity.handleItemResult(this$0, val$item, paramPlaylistResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message. All other error codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this$0.lookupError = paramString;
    }
  }
}

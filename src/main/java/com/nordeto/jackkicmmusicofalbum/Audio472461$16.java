package com.nordeto.jackkicmmusicofalbum;

/**
 * Forwards fetched track info to the activity for its item.
 */
final class Audio472461$16 implements DialogHost.LookupCallback
{
    final /* synthetic */ Audio472461 audio;
    final /* synthetic */ AudioItem val$trackItem;
    
    Audio472461$16(final Audio472461 this$0, final AudioItem val$trackItem) {
        this.audio = this$0;
        this.val$trackItem = val$trackItem;
    }
    
    @Override
    public final void onLookupResult(final TrackInfo trackInfo) {
        this.audio.handleLookupResult(this.val$trackItem, trackInfo);
    }
    
    @Override
    public final void onTextEntered(final String s, final int n) {
        // Only codes -3 and -1 store the message. Any other code leaves trackInfoError unchanged.
        if (n == -3 || n == -1) {
            this.audio.trackInfoError = s;
        }
    }
}

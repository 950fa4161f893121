/*
 * Passes lookup events from a dialog back to one Audio472461 for a fixed AudioItem: a lookup
 * result goes to handleLookupResult, and entered text is kept in lookupText.
 */
package com.nordeto.jackkicmmusicofalbum;

import android.content.DialogInterface;

final class Audio472461LookupCallback implements DialogHost.LookupCallback
{
    final Audio472461 audio;
    final AudioItem item;
    
    Audio472461LookupCallback(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLookupResult(final TrackInfo trackInfo) {
        // Pairs each result with the item given at construction.
        this.audio.handleLookupResult(this.item, trackInfo);
    }
    
    @Override
    public final void onTextEntered(final String text, final int button) {
        // Only the neutral and positive buttons store the text. Any other code leaves lookupText
        // unchanged.
        if (button == DialogInterface.BUTTON_NEUTRAL || button == DialogInterface.BUTTON_POSITIVE) {
            this.audio.lookupText = text;
        }
    }
}

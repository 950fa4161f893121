/*
 * Forwards a lookup result for one AudioItem to the owner's applyLookupResult, and stores text
 * typed into the lookup dialog as the owner's lookupText. Any other button leaves lookupText as it
 * was.
 */
package com.nordeto.jackkicmmusicofalbum;

import android.content.DialogInterface;

final class Audio472452LookupCallback implements DialogHost.LookupCallback {
    Audio472452LookupCallback(Audio472452 activity, AudioItem item) {
       owner = activity;
       this.item = item;
    }

    @Override
    public final void onLookupResult(TrackInfo info) {
        owner.applyLookupResult(item, info);
    }

    @Override
    public final void onTextEntered(String text, int button) {
        // Only the neutral and positive buttons store the text on the owner.
        switch ( button ) {
        case DialogInterface.BUTTON_NEUTRAL:
        case DialogInterface.BUTTON_POSITIVE:
            owner.lookupText = text;
            break;
        }
    }

    private final AudioItem item;
    private final Audio472452 owner;
}

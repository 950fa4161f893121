package com.nordeto.jackkicmmusicofalbum;

import android.content.DialogInterface;

/**
 * Relays lookup results for one AudioItem to the owning Audio471013.
 */
final class Audio471013LookupCallback implements DialogHost.LookupCallback {
    Audio471013LookupCallback(Audio471013 activity, AudioItem ci) {
       owner = activity;
       item = ci;
    }

    @Override
    public final void onLookupResult(TrackInfo r) {
        owner.applyLookupResult(item, r);
    }

    @Override
    public final void onTextEntered(String str, int errCode) {
        // Only the neutral and positive buttons store the text on the owner.
        switch ( errCode ) {
        case DialogInterface.BUTTON_NEUTRAL:
        case DialogInterface.BUTTON_POSITIVE:
            owner.lookupMessage = str;
            break;
        }
    }

    private final AudioItem item;
    private final Audio471013 owner;
}

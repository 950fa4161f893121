package com.nordeto.jackkicmmusicofalbum;

import android.content.DialogInterface;

/**
 * Passes lookup results for one item back to its Audio472459 instance.
 */
final class Audio472459LookupCallback implements DialogHost.LookupCallback {

    final Audio472459 audio;
    final AudioItem item;

    Audio472459LookupCallback(Audio472459 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLookupResult(TrackInfo result) {
        audio.handleLookupResult(item, result);
    }

    @Override
    public final void onTextEntered(String text, int button) {
        // Only the neutral and positive buttons store the entered text; the negative button and
        // any other id ignore it.
        switch (button) {
        case DialogInterface.BUTTON_NEUTRAL:
        case DialogInterface.BUTTON_POSITIVE:
            audio.lookupText = text;
            break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
            break;
        }
    }
}

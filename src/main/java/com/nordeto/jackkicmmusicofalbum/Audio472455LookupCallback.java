/*
 * Passes the results of a track-info lookup dialog back to Audio472455. A lookup result is
 * forwarded together with the AudioItem captured at construction. Text typed into the dialog is
 * stored in the activity's lookupText field, but only when the neutral or positive button was
 * pressed.
 */
package com.nordeto.jackkicmmusicofalbum;

import android.content.DialogInterface;

final class Audio472455LookupCallback
implements DialogHost.LookupCallback {
    final Audio472455 outer;
    final AudioItem item;

    Audio472455LookupCallback(final Audio472455 audio472455, final AudioItem audioItem) {
        this.outer = audio472455;
        this.item = audioItem;
    }

    @Override
    public final void onLookupResult(final TrackInfo trackInfo) {
        this.outer.handleLookupResult(this.item, trackInfo);
    }

    @Override
    public final void onTextEntered(final String text, final int button) {
        // only the neutral and positive buttons keep the text
        if (button != DialogInterface.BUTTON_NEUTRAL && button != DialogInterface.BUTTON_POSITIVE) {
            return;
        }
        this.outer.lookupText = text;
    }
}

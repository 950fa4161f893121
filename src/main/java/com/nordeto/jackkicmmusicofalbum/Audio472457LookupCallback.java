package com.nordeto.jackkicmmusicofalbum;

import android.content.DialogInterface;

/**
 * Forwards a lookup result for item to the activity.
 */
final class Audio472457LookupCallback implements DialogHost.LookupCallback
{

    @Override
    public final void onLookupResult(TrackInfo result)
    {
        audio.handleLookupResult(item, result);
    }

    @Override
    public final void onTextEntered(String text, int button)
    {
        // Only the neutral and positive buttons keep the text on the activity. The negative
        // button and any other code are ignored.
        switch (button)
        {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                audio.lookupText = text;
                // fall through

            case DialogInterface.BUTTON_NEGATIVE:
            default:
                return;
        }
    }

    Audio472457LookupCallback(Audio472457 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio472457 audio;
    final AudioItem item;
}

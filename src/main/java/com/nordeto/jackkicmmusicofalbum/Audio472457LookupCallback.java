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
    public final void onTextEntered(String at, int i)
    {
        // Only the neutral and positive buttons keep the message on the activity. The negative
        // button and any other code are ignored.
        switch (i)
        {
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_POSITIVE:
                audio.lookupErrorMessage = at;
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

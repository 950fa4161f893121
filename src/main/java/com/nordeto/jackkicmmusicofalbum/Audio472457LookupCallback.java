package com.nordeto.jackkicmmusicofalbum;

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
        // Only codes -3 and -1 keep the message on the activity. -2 and any other code are
        // ignored.
        switch (i)
        {
            case -3:
            case -1:
                audio.lookupErrorMessage = at;
                // fall through

            case -2:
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

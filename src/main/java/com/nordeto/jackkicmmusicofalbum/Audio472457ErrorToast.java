package com.nordeto.jackkicmmusicofalbum;

import android.widget.Toast;

final class Audio472457ErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio472457ErrorToast(Audio472457 audio)
    {
        this.audio = audio;
    }

    final Audio472457 audio;
}

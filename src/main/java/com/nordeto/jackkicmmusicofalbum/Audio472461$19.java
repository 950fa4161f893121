package com.nordeto.jackkicmmusicofalbum;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that the track info could not be read.
 */
final class Audio472461$19 implements Runnable
{
    final /* synthetic */ Audio472461 audio;
    
    Audio472461$19(final Audio472461 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}

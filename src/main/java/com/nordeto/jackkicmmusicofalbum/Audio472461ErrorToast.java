package com.nordeto.jackkicmmusicofalbum;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that the track info could not be read.
 */
final class Audio472461ErrorToast implements Runnable
{
    final Audio472461 audio;
    
    Audio472461ErrorToast(final Audio472461 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}

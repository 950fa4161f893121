/*
 * Runnable that removes dialog 3 of the given Audio472461 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.nordeto.jackkicmmusicofalbum;

import android.widget.Toast;

final class Audio472461ErrorToast implements Runnable
{
    final Audio472461 audio;
    
    Audio472461ErrorToast(final Audio472461 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Removes the dialog with id 3 and shows a long toast saying the track info could not be obtained.
 */
package com.nordeto.jackkicmmusicofalbum;

import android.widget.Toast;

final class Audio472459UnableToGetInfoRunnable implements Runnable {

    final Audio472459 audio;

    Audio472459UnableToGetInfoRunnable(Audio472459 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,
                       R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}

package com.nordeto.jackkicmmusicofalbum;

import android.widget.Toast;

final class Audio472455ErrorToast
implements Runnable {
    final Audio472455 outer;

    Audio472455ErrorToast(final Audio472455 audio472455) {
        this.outer = audio472455;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first, as in the other track-info paths.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

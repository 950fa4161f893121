/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.nordeto.jackkicmmusicofalbum;

import android.widget.Toast;

final class Audio471013ErrorToast implements Runnable {
    
    Audio471013ErrorToast(Audio471013 activity) {
       owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio471013 owner;
}

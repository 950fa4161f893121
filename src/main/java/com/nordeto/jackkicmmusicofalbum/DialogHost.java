package com.nordeto.jackkicmmusicofalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Shows the lookup dialog: the entered location's tags are read with a TrackInfoFetcher.
 */
final class DialogHost {

    /**
     * Told of the text entered and the button that closed the dialog, then of the tags read.
     */
    interface LookupCallback {
        void onLookupResult(TrackInfo info);

        void onTextEntered(String text, int button);
    }

    private DialogHost() {
    }

    /**
     * Any button reports the text; "Look up" then reads the tags at it, or runs onFailure.
     */
    static AlertDialog showLookupDialog(final Activity activity, final String text,
            final LookupCallback callback, final Runnable onFailure) {
        final EditText editText = new EditText(activity);
        editText.setText(text);
        final DialogInterface.OnClickListener listener = (dialog, which) -> {
            final String entered = editText.getText().toString();
            callback.onTextEntered(entered, which);
            if (which == DialogInterface.BUTTON_POSITIVE) {
                new TrackInfoFetcher(callback::onLookupResult, onFailure).execute(entered);
            }
        };
        return new AlertDialog.Builder(activity)
                .setView(editText)
                .setPositiveButton(R.string.look_up, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .show();
    }
}

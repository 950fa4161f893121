package com.nordeto.jackkicmmusicofalbum;

/**
 * Passes lookup results for one item back to its Audio472459 instance.
 */
final class Audio472459LookupCallback implements DialogHost.LookupCallback {

    final Audio472459 audio;
    final AudioItem item;

    Audio472459LookupCallback(Audio472459 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLookupResult(TrackInfo result) {
        audio.handleLookupResult(item, result);
    }

    @Override
    public final void onTextEntered(String downloadURL, int taskId) {
        // Only button ids -3 and -1 store the reported download URL; -2 and any other id ignore it.
        switch (taskId) {
        case -3:
        case -1:
            audio.downloadUrl = downloadURL;
            break;
        case -2:
        default:
            break;
        }
    }
}

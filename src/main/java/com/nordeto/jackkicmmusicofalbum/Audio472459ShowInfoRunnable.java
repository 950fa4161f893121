/*
 * Shows the info dialog with the item's title and URL as path, clearing artist, album, year and
 * comment, after stopping any lookup and closing the progress and other dialogs.
 */
package com.nordeto.jackkicmmusicofalbum;

final class Audio472459ShowInfoRunnable implements Runnable {

    final Audio472459 audio;
    final AudioItem item;

    Audio472459ShowInfoRunnable(Audio472459 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.stopLookup();
        audio.dismissProgress();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoPath = item.url;
        audio.saveTrackInfo();
        audio.showingInfo = true;
        audio.showDialog(2);
    }
}

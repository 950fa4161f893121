/*
 * Handles a finished track lookup by copying artist, album and year from the result, or empty
 * strings when it is null. It keeps the item's own title and URL, clears the comment, stores the
 * fields, and shows the info dialog.
 */
package com.nordeto.jackkicmmusicofalbum;

final class Audio472459TrackInfoCallback implements TrackInfoCallback {

    final Audio472459 audio;
    final AudioItem item;

    Audio472459TrackInfoCallback(Audio472459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.stopLookup();
        audio.infoTitle = item.title;
        // A null result still leads to the info dialog, showing only the title and path.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.url;
        audio.saveTrackInfo();
        audio.showingInfo = true;
        audio.dismissProgress();
        audio.showDialog(2);
    }
}

/*
 * Callback that takes a track lookup's result and shows it in dialog 2, using the item's title and
 * URL together with the TrackInfo's artist, album and year, or blanks when the result is null.
 */
package com.nordeto.jackkicmmusicofalbum;

final class Audio472461TrackInfoCallback implements TrackInfoCallback
{
    final Audio472461 audio;
    final AudioItem item;
    
    Audio472461TrackInfoCallback(final Audio472461 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.stopLookup();
        this.audio.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // The comment is blanked whether or not trackInfo is null.
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.url;
        this.audio.saveTrackInfo();
        this.audio.infoReady = true;
        // Here the progress is dismissed after infoReady is set, just before dialog 2 is shown.
        this.audio.dismissProgress();
        this.audio.showDialog(2);
    }
}

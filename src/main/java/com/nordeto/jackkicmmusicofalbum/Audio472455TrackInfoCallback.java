/*
 * Receives the tag read for one Audio472455 track and switches the screen from dialog 3 to dialog
 * 2. It drops dialog 3 and the fetcher, copies the item's title and url plus the result's artist,
 * album and year, clears the comment, and refreshes the message and list before showing dialog 2.
 */
package com.nordeto.jackkicmmusicofalbum;

final class Audio472455TrackInfoCallback
implements TrackInfoCallback {
    final Audio472455 outer;
    final AudioItem item;

    Audio472455TrackInfoCallback(final Audio472455 audio472455, final AudioItem audioItem) {
        this.outer = audio472455;
        this.item = audioItem;
    }

    /**
     * All info fields are set before showDialog(2), after dialog 3 is removed.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopLookup();
        this.outer.infoTitle = this.item.title;
        // A null result blanks the three tags instead of leaving earlier values.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoComment = "";
        this.outer.infoLocation = this.item.url;
        this.outer.saveTrackInfo();
        this.outer.trackInfoShown = true;
        this.outer.dismissProgress();
        this.outer.showDialog(2);
    }
}

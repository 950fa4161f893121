/*
 * Receives track info for one AudioItem, closes dialog 3, clears the lookup and copies artist,
 * title and album into the owner's edit fields. It then sets editing, refreshes the views and
 * opens dialog 2.
 */
package com.nordeto.jackkicmmusicofalbum;

final class Audio472452TrackInfoListener implements TrackInfoCallback {
    Audio472452TrackInfoListener(Audio472452 activity, AudioItem item) {
       owner = activity;
       this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearLookup();
        owner.editFileName = item.fileName;
        // A null result leaves the same empty fields as the show-defaults path; genre is cleared
        // in both cases.
        if ( trackInfo != null ) {
            owner.editArtist = trackInfo.artist;
            owner.editTitle = trackInfo.title;
            owner.editAlbum = trackInfo.album;
        }
        else {
            owner.editArtist = "";
            owner.editTitle = "";
            owner.editAlbum = "";
        }
        owner.editGenre = "";
        owner.editUrl = item.url;
        owner.updateEditFields();
        owner.editing = true;
        owner.refreshViews();
        owner.showDialog(2);
    }

    private final AudioItem item;
    private final Audio472452 owner;
}

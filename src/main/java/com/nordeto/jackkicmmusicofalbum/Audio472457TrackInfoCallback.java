/*
 * Turns the result of a tag read for one item into the activity's info fields and then shows
 * dialog 2 with them. Dialog 3 and the running lookup are stopped first. A null result leaves
 * artist, album and genre as empty strings.
 */
package com.nordeto.jackkicmmusicofalbum;

final class Audio472457TrackInfoCallback implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.stopLookup();
        // The title always comes from the item, and the file name below does too; trackInfo never
        // supplies them.
        audio.infoTitle = item.title;
        if (trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoFileName = item.fileName;
        audio.saveTrackInfo();
        // Set before showDialog(2), which shows the fields filled in above.
        audio.showingInfo = true;
        audio.dismissProgress();
        audio.showDialog(2);
    }

    Audio472457TrackInfoCallback(Audio472457 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio472457 audio;
    final AudioItem item;
}

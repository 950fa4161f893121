/*
 * A Runnable that closes dialog 3, stops the lookup and progress, fills the activity's track info
 * with the item's title and file name and blanks for the rest, saves it and shows dialog 2.
 */
package com.nordeto.jackkicmmusicofalbum;

final class Audio472457ShowDefaults
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.stopLookup();
        audio.dismissProgress();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoFileName = item.fileName;
        audio.saveTrackInfo();
        audio.showingInfo = true;
        audio.showDialog(2);
    }

    Audio472457ShowDefaults(Audio472457 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    final Audio472457 audio;
    final AudioItem item;
}

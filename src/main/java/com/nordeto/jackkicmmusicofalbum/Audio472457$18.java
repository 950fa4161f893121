package com.nordeto.jackkicmmusicofalbum;

/**
 * Shows the info dialog with only title and file name, leaving the other fields blank.
 */
final class Audio472457$18
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio472457.access$5300(audio);
        Audio472457.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoFileName = item.fileName;
        Audio472457.access$5100(audio);
        // Set before showDialog(2), after all fields are filled in.
        audio.showingInfo = true;
        audio.showDialog(2);
    }

    Audio472457$18(Audio472457 paramAudioActivity, AudioItem paramAudioItem)
    {
        super();
        audio = paramAudioActivity;
        item = paramAudioItem;
    }

    final Audio472457 audio;
    final AudioItem item;
}

package com.nordeto.jackkicmmusicofalbum;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio472457Test {
    private static final String URL = "http://localhost/track1.mp3";
    private static final String OTHER = "http://localhost/other.mp3";
    private final List<ActivityController<Audio472457>> started = new ArrayList<>();

    @Before
    public void setUp() {
        Audio472457_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** LocalBroadcastManager outlives a test: the screens must unregister. */
    @After
    public void tearDown() {
        started.forEach(ActivityController::destroy);
    }

    /** Starts the screen and runs the manager jobs it asks for. */
    private Audio472457 start() {
        ActivityController<Audio472457> controller = Robolectric.buildActivity(Audio472457.class).setup();
        started.add(controller);
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(Audio472457_PlaylistManager.class, intent).create().get()
                    .onHandleIntent(intent);
            shadowOf(getMainLooper()).idle();
        }
        return controller.get();
    }

    /** Starts the screen on a one-track playlist and clicks the track. */
    private Audio472457 click(final String url) {
        Playlist playlist = new Playlist();
        AudioItem item = new AudioItem();
        item.title = "Song";
        item.url = url;
        item.fileName = "song.mp3";
        playlist.tracks.add(item);
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
        return clickTrack(start());
    }

    private static Audio472457 clickTrack(final Audio472457 activity) {
        shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(0);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartLoadsAndClickShowsTags() {
        Audio472457 first = start();
        assertEquals(2, ((ListView) first.findViewById(R.id.list)).getCount());
        assertTrue(first.getFileStreamPath("Audio472457.playlist").exists());

        Audio472457_PlaylistManager.setCurrentPlaylist(null);
        Audio472457 later = start();
        assertEquals(PlaylistStatus.FRESH, Audio472457_PlaylistManager.readStatus(later));
        ListView list = later.findViewById(R.id.list);
        assertEquals(2, list.getCount());

        ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_ALBUM, "Disc");
        ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_GENRE, "Jazz");
        shadowOf(list).performItemClick(0);
        shadowOf(getMainLooper()).idle();
        assertEquals("Title: Track 1\nArtist: Band\nAlbum: Disc\nGenre: Jazz\nComment: \nFile name: track1.mp3",
                message());
        assertTrue(later.showingInfo);
    }

    @Test
    public void trackWithoutUrlShowsBlankTags() {
        Audio472457 activity = click("");
        assertEquals("Title: Song\nArtist: \nAlbum: \nGenre: \nComment: \nFile name: song.mp3", message());
        assertTrue(activity.showingInfo);
    }

    @Test
    public void unreadableTrackClosesProgressWithToast() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL), new RuntimeException());
        Audio472457 activity = click(URL);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.showingInfo);
    }

    @Test
    public void lookupCancelKeepsNothingLookUpKeepsTextAndShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(OTHER, METADATA_KEY_ARTIST, "Other band");
        Audio472457 activity = click(URL);
        assertEquals(URL, lookup(OTHER, AlertDialog.BUTTON_NEGATIVE));
        assertNull(activity.lookupErrorMessage);
        clickTrack(activity);
        assertEquals(URL, lookup(OTHER, AlertDialog.BUTTON_POSITIVE));
        assertEquals(OTHER, activity.lookupErrorMessage);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(message().contains("Artist: Other band\n"));
        assertEquals(OTHER, lookup(URL, AlertDialog.BUTTON_NEGATIVE));
    }

    /** Opens the lookup from dialog 2, enters the location and presses the button; gives the text it showed. */
    private static String lookup(final String location, final int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog lookup = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) shadowOf(lookup).getView();
        String shown = text.getText().toString();
        text.setText(location);
        lookup.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        return shown;
    }
}

/*
 * Drives the Audio472457 track list under Robolectric, with Audio472457_PlaylistManager run by
 * hand as an intent service. setUp clears the static current playlist and makes AsyncTask work run
 * inline. start builds the activity, then handles each queued service intent and idles the main
 * looper after each. startAndClick presets a single track with a title, url and file name and
 * clicks it. Tests then check the latest alert dialog and the showingInfo flag. The info text
 * lists Title, Artist, Album, Genre, Comment and File name, with no location line, and lookUp
 * returns the lookup field's prefilled text.
 */
package com.nordeto.jackkicmmusicofalbum;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import java.io.File;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio472457Test {
    private static final String URL = "http://localhost/track1.mp3";
    private static final String OTHER = "http://localhost/other.mp3";

    /**
     * An instance field: each test gets a fresh object and so a fresh empty list, with no clearing
     * needed.
     */
    private final List<ActivityController<Audio472457>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is static and survives between tests; null makes a test start
        // without one unless it presets its own.
        Audio472457_PlaylistManager.setCurrentPlaylist(null);
        // AsyncTask work now runs immediately on the calling thread, so an idle looper means the
        // task's result has been posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** LocalBroadcastManager outlives a test, so each screen started unregisters at the end. */
    @After
    public void tearDown() {
        started.forEach(ActivityController::destroy);
    }

    /** Starts the activity and runs the manager services it starts, one after the other. */
    private Audio472457 start() {
        final ActivityController<Audio472457> controller =
                Robolectric.buildActivity(Audio472457.class).setup();
        started.add(controller);
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Each returned intent leaves the queue, so intents queued while earlier ones were handled
        // also run, and an empty queue ends the loop.
        while ((intent = app.getNextStartedService()) != null) {
            // onHandleIntent runs the service's work directly on this thread, so it is done before
            // the idle.
            Robolectric.buildIntentService(Audio472457_PlaylistManager.class, intent)
                    .create().get().onHandleIntent(intent);
            idle();
        }
        return controller.get();
    }

    /** Starts on a playlist of one track at the url and clicks it. */
    private Audio472457 startAndClick(final String url) {
        final AudioItem item = new AudioItem();
        item.title = "Song";
        item.url = url;
        // The file name is the only field the info text shows unchanged whatever the url holds.
        item.fileName = "song.mp3";
        final Playlist playlist = new Playlist();
        playlist.tracks.add(item);
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
        final Audio472457 activity = start();
        click(activity);
        return activity;
    }

    private static void click(final Audio472457 activity) {
        // Clicks row 0, then idles so the dialog posted by the click is shown.
        shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(0);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the lookup from dialog 2, enters text and presses the button; gives the text shown. */
    private static String lookUp(final String text, final int button) {
        // The neutral button of the info dialog opens the lookup dialog, which then becomes the
        // latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL)
                .performClick();
        idle();
        final AlertDialog lookup = ShadowAlertDialog.getLatestAlertDialog();
        final EditText editText = (EditText) shadowOf(lookup).getView();
        // Captured before typing, which exposes what the field was prefilled with.
        final String shown = editText.getText().toString();
        editText.setText(text);
        // The button pressed decides whether the typed text is kept.
        lookup.getButton(button).performClick();
        idle();
        return shown;
    }

    @Test
    public void firstStartExpandsAndSaves_laterStartLoads_clickShowsTags() {
        final Audio472457 first = start();
        // With nothing saved, the first start lists two tracks and writes them to this file.
        assertEquals(2, ((ListView) first.findViewById(R.id.list)).getCount());
        assertTrue(new File(first.getFilesDir(), "Audio472457.playlist").exists());

        // Clearing the static playlist makes the second start load the saved file.
        Audio472457_PlaylistManager.setCurrentPlaylist(null);
        final Audio472457 activity = start();
        assertEquals(PlaylistStatus.FRESH, Audio472457_PlaylistManager.readStatus(activity));
        ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_GENRE, "Jazz");
        click(activity);
        // No title tag is registered, yet Title reads Track 1, so the title here does not come
        // from the tags; File name is the last part of the url.
        assertEquals("Title: Track 1\nArtist: Band\nAlbum: Record\nGenre: Jazz\nComment: \n"
                + "File name: track1.mp3", message());
        assertTrue(activity.showingInfo);
    }

    @Test
    public void trackWithoutUrlShowsBlankTags() {
        final Audio472457 activity = startAndClick("");
        // An empty url gives blank tags, while Title and File name keep the track's own values.
        assertEquals("Title: Song\nArtist: \nAlbum: \nGenre: \nComment: \nFile name: song.mp3",
                message());
        assertTrue(activity.showingInfo);
    }

    @Test
    public void unreadableTrackClosesProgressWithToast() {
        // Any read of this url now throws, so the click takes the failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL),
                new IllegalArgumentException());
        final Audio472457 activity = startAndClick(URL);
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        // The flag stays false because the failure ends in a toast rather than the info dialog.
        assertFalse(activity.showingInfo);
    }

    @Test
    public void lookupCancelKeepsNothing_lookUpKeepsTextAndFillsFromIt() {
        // Tags for OTHER are registered up front, so any later lookup of it finds them.
        ShadowMediaMetadataRetriever.addMetadata(OTHER, METADATA_KEY_ARTIST, "Finder");
        ShadowMediaMetadataRetriever.addMetadata(OTHER, METADATA_KEY_ALBUM, "Lost");
        ShadowMediaMetadataRetriever.addMetadata(OTHER, METADATA_KEY_GENRE, "Swing");
        final Audio472457 activity = startAndClick(URL);
        // The field opens with the track's url, and Cancel keeps nothing.
        assertEquals(URL, lookUp(OTHER, DialogInterface.BUTTON_NEGATIVE));
        assertNull(activity.lookupText);
        // Reopens the info dialog so the next lookup can press its neutral button.
        click(activity);

        assertEquals(URL, lookUp(OTHER, DialogInterface.BUTTON_POSITIVE));
        assertEquals(OTHER, activity.lookupText);
        // Artist, Album and Genre come from OTHER; Title and File name stay those of the track.
        assertEquals("Title: Song\nArtist: Finder\nAlbum: Lost\nGenre: Swing\nComment: \n"
                + "File name: song.mp3", message());
        // After a successful Look up, the field opens with the kept text instead of the url.
        assertEquals(OTHER, lookUp(URL, DialogInterface.BUTTON_NEGATIVE));
    }
}

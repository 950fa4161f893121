/*
 * Drives the Audio471013 track list under Robolectric, with Audio471013_PlaylistManager run by
 * hand as an intent service. setUp clears the static current playlist and makes AsyncTask work run
 * inline. start builds the activity, then handles every service intent it queued and idles the
 * main looper after each one, so results reach the screen. Tests click the first row and read the
 * latest alert dialog: the track info text, a toast when a read fails, and the lookup dialog
 * reached through the info dialog's neutral button. Each controller is kept so tearDown can
 * destroy it.
 */
package com.nordeto.jackkicmmusicofalbum;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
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
public class Audio471013Test {
    private static final String URL = "http://localhost/track1.mp3";

    /**
     * Static, so it outlives each test object; tearDown must clear it, or a later test would
     * destroy these controllers a second time.
     */
    private static final List<ActivityController<Audio471013>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // The playlist is held statically across tests; null makes each test start without one
        // unless it sets its own.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        // AsyncTasks now run at once on the calling thread, so their results are already posted
        // when the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** LocalBroadcastManager outlives a test, so each screen started unregisters at the end. */
    @After
    public void tearDown() {
        started.forEach(ActivityController::destroy);
        started.clear();
    }

    /** Starts the activity and runs the manager services it starts, one after the other. */
    private static Audio471013 start() {
        final ActivityController<Audio471013> controller = Robolectric.buildActivity(Audio471013.class).setup();
        started.add(controller);
        final Audio471013 activity = controller.get();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // getNextStartedService removes each intent it returns. The loop therefore also picks up
        // intents queued while earlier ones were handled, and it stops when none are left.
        while ((intent = app.getNextStartedService()) != null) {
            // onHandleIntent is called directly on this thread rather than on a worker thread, so
            // its work is done before the looper is idled.
            Robolectric.buildIntentService(Audio471013_PlaylistManager.class, intent)
                    .create().get().onHandleIntent(intent);
            // Delivers what handling the intent posted to the main looper before the next intent
            // is taken.
            idle();
        }
        return activity;
    }

    private static Audio471013 startWithUrlLessTrack() {
        final AudioItem item = new AudioItem();
        item.fileName = "local.mp3";
        // An empty url leaves nothing to read tags from; only the file name is known for this
        // track.
        item.url = "";
        final Playlist playlist = new Playlist();
        playlist.tracks.add(item);
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
        final Audio471013 activity = start();
        click(activity);
        return activity;
    }

    private static void click(final Audio471013 activity) {
        // Clicks row 0; the resulting dialog is shown through the main looper, hence the idle.
        shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(0);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // Reads the most recently created alert dialog, which after a click is the one the click
        // opened.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the lookup from dialog 2, enters text and presses the button. */
    private static void lookUp(final String text, final int button) {
        // The neutral button of the track info dialog opens the lookup dialog, which then becomes
        // the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL)
                .performClick();
        idle();
        final AlertDialog lookup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(lookup).getView()).setText(text);
        // Which button is pressed decides whether the entered text is kept.
        lookup.getButton(button).performClick();
        idle();
    }

    @Test
    public void firstStartExpandsAndSaves_laterStartLoads_clickShowsTags() {
        final Audio471013 first = start();
        // The first start, with no playlist yet, fills the list with two tracks and writes them to
        // this file.
        assertEquals(2, ((ListView) first.findViewById(R.id.list)).getCount());
        assertTrue(new File(first.getFilesDir(), "Audio471013.playlist").exists());

        // Clearing the static playlist makes the second start read back what the first start
        // saved.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        final Audio471013 activity = start();
        assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.getStatus(activity));
        // Tags are keyed by the url string, matching the first track's location.
        ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_ARTIST, "Band");
        click(activity);
        // The track carries no album tag.
        assertEquals("Title: Song\nArtist: Band\nAlbum: \nGenre: \n"
                + "File name: track1.mp3\nLocation: " + URL, message());
    }

    @Test
    public void trackWithoutUrlShowsBlankTags() {
        startWithUrlLessTrack();
        assertEquals("Title: \nArtist: \nAlbum: \nGenre: \nFile name: local.mp3\nLocation: ",
                message());
    }

    @Test
    public void unreadableTrackClosesProgressWithToast() {
        // Any read of this url now throws, so the click takes the failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL),
                new IllegalArgumentException());
        final Audio471013 activity = start();
        click(activity);
        assertEquals(activity.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
        // The failure path leaves no dialog with id 3 on the activity.
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void lookupCancelKeepsNothing_lookUpFillsFromEnteredLocation() {
        final Audio471013 activity = startWithUrlLessTrack();
        // Cancel leaves lookupText null; the click after it reopens the info dialog so the next
        // lookup has a neutral button to press.
        lookUp("http://localhost/other.mp3", DialogInterface.BUTTON_NEGATIVE);
        assertNull(activity.lookupText);
        click(activity);

        final String other = "http://localhost/found.mp3";
        ShadowMediaMetadataRetriever.addMetadata(other, METADATA_KEY_TITLE, "Found");
        ShadowMediaMetadataRetriever.addMetadata(other, METADATA_KEY_ARTIST, "Finder");
        ShadowMediaMetadataRetriever.addMetadata(other, METADATA_KEY_ALBUM, "Lost");
        // Look up takes the tags from the entered location, while the file name and the blank
        // location still come from the track itself.
        lookUp(other, DialogInterface.BUTTON_POSITIVE);
        assertEquals(other, activity.lookupText);
        assertEquals("Title: Found\nArtist: Finder\nAlbum: Lost\nGenre: \n"
                + "File name: local.mp3\nLocation: ", message());
    }
}

/*
 * Drives the Audio472459 track list under Robolectric. Here start only builds the activity, and
 * runManager separately handles each queued Audio472459_PlaylistManager intent and counts them.
 * That count lets the first test tell a first start, which runs two intents and saves the playlist
 * file, from a later start, which runs one. The other tests preset a one-track playlist, click it,
 * and check the info dialog text, the showingInfo flag, the toast on a failed read, and lookups
 * made through the info dialog's neutral button.
 */
package com.nordeto.jackkicmmusicofalbum;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio472459Test {

    private static final String URL = "http://localhost/track1.mp3";
    /**
     * An instance field, so each test begins with an empty list.
     */
    private final List<ActivityController<Audio472459>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is static across tests; null makes each test start without one
        // unless it presets its own.
        Audio472459_PlaylistManager.setCurrentPlaylist(null);
        // AsyncTask work runs at once on the calling thread, so idling the looper is enough to see
        // its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Destroying each started screen ends what it registered before the next test runs.
        for (ActivityController<Audio472459> controller : started) {
            controller.destroy();
        }
    }

    @Test
    public void firstStartExpandsAndSavesLaterStartLoadsAndClickShowsTags() {
        final Audio472459 activity = start();
        // The first start queues two manager intents, and the playlist file is checked only after
        // both have run.
        assertEquals(2, runManager());
        assertTrue(activity.getFileStreamPath("Audio472459.playlist").exists());
        final ListView list = activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_ARTIST, "Jack");
        ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(URL, METADATA_KEY_YEAR, "2019");
        // Tags for URL were registered just above, so clicking row 0 reads them.
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals("Title: Track 1\nArtist: Jack\nAlbum: Album\nYear: 2019\nComment: \n"
                + "Location: " + URL, message());
        // The info dialog was shown, so the flag is set.
        assertTrue(activity.showingInfo);

        // Clearing the static playlist makes the next start depend on what was saved.
        Audio472459_PlaylistManager.setCurrentPlaylist(null);
        final ListView later = start().findViewById(R.id.list);
        // The later start queues one intent against the first start's two, and the reloaded list
        // still has a second entry that reads Track 2.
        assertEquals(1, runManager());
        assertEquals("Track 2", later.getAdapter().getItem(1).toString());
    }

    @Test
    public void trackWithoutUrlShowsBlankTags() {
        final Audio472459 activity = startWith("");
        // Title comes from the track itself; an empty url leaves every tag and Location blank.
        assertEquals("Title: Local\nArtist: \nAlbum: \nYear: \nComment: \nLocation: ", message());
        assertTrue(activity.showingInfo);
    }

    @Test
    public void unreadableTrackShowsToast() {
        // Any read of this url now throws, so the click takes the failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL),
                new IllegalArgumentException());
        final Audio472459 activity = startWith(URL);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        // A failed read shows a toast instead of the info dialog, so the flag stays false.
        assertFalse(activity.showingInfo);
    }

    @Test
    public void lookupKeepsTextOnlyOnLookUpAndFillsDialogFromEnteredLocation() {
        final Audio472459 activity = startWith("");
        // Held on to so that every lookup presses the neutral button of this same dialog, even
        // after the lookup dialog has become the latest.
        final AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        final String other = "http://localhost/other.mp3";
        lookUp(info, other, DialogInterface.BUTTON_NEGATIVE);
        // Cancel keeps none of the entered text.
        assertNull(activity.lookupText);

        final String bad = "http://localhost/bad.mp3";
        // Reading this location throws, so Look up shows the same toast as a failed track read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad),
                new IllegalArgumentException());
        lookUp(info, bad, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        ShadowMediaMetadataRetriever.addMetadata(other, METADATA_KEY_ARTIST, "Kic");
        ShadowMediaMetadataRetriever.addMetadata(other, METADATA_KEY_ALBUM, "Other");
        ShadowMediaMetadataRetriever.addMetadata(other, METADATA_KEY_YEAR, "2020");
        // Tags for OTHER were only just registered, so this second Look up succeeds.
        lookUp(info, other, DialogInterface.BUTTON_POSITIVE);
        assertEquals(other, activity.lookupText);
        // The kept dialog's message is refilled in place: Title stays the track's Local, and the
        // other tags come from the looked-up location.
        assertEquals("Title: Local\nArtist: Kic\nAlbum: Other\nYear: 2020\nComment: \nLocation: ",
                shadowOf(info).getMessage().toString());
        // The info dialog stays open after a successful lookup.
        assertTrue(info.isShowing());
    }

    /**
     * Unlike the other test classes, this only builds the activity; queued service intents wait
     * for runManager.
     */
    private Audio472459 start() {
        final ActivityController<Audio472459> controller =
                Robolectric.buildActivity(Audio472459.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Starts with a one-track playlist already current and clicks its track. */
    private Audio472459 startWith(final String url) {
        // The single track gets the title Local and the given url, which may be empty.
        final AudioItem item = new AudioItem();
        item.title = "Local";
        item.url = url;
        final Playlist playlist = new Playlist();
        playlist.tracks.add(item);
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
        final Audio472459 activity = start();
        // Clicks the only row and idles so the dialog the click posts is shown.
        shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(0);
        idle();
        return activity;
    }

    /** Runs the manager on each intent the activities start; returns how many ran. */
    private static int runManager() {
        // Counts only intents that were actually handled, so 0 means nothing was queued.
        int count = 0;
        Intent intent;
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each returned intent is removed, so intents queued during handling are also run before
        // the loop ends.
        while ((intent = app.getNextStartedService()) != null) {
            // onHandleIntent runs the manager's work directly on this thread, and the idle that
            // follows delivers what it posted.
            Robolectric.buildIntentService(Audio472459_PlaylistManager.class, intent).create().get()
                    .onHandleIntent(intent);
            idle();
            count++;
        }
        return count;
    }

    private static void lookUp(final AlertDialog info, final String text, final int button) {
        // Uses the given info dialog rather than the latest one, because the latest may be a
        // lookup dialog.
        info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        final AlertDialog lookup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(lookup).getView()).setText(text);
        // The pressed button decides whether the typed text is kept.
        lookup.getButton(button).performClick();
        idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

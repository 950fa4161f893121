/*
 * Runs the jobs of six playlist manager services, one parameter row per manager, through their
 * LOAD, SAVE, EXPAND and CANCEL actions. Each row supplies the manager class plus a setter and
 * getter for its static current playlist, which the tests use to seed and inspect state between
 * jobs. Actions and broadcasts are named under a per-manager prefix built from the class name,
 * while extra keys share one common prefix. run invokes the private job handler by reflection,
 * idles the main looper, and reduces the broadcasts sent to an "ACTION STATUS" string that the
 * assertions compare.
 */
package com.nordeto.jackkicmmusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ContextWrapper;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Runs the jobs of each of the six PlaylistManagers as its worker thread does. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys are the same for every manager; only the action and broadcast names carry the
     * per-manager prefix.
     */
    private static final String EXTRA = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.";
    private static final String FILE = "album.playlist";

    /**
     * The "{0}" pattern labels each run with the manager's simple class name from its row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
            row(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager::setCurrentPlaylist,
                    Audio471013_PlaylistManager::getCurrentPlaylist),
            row(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager::setCurrentPlaylist,
                    Audio472452_PlaylistManager::getCurrentPlaylist),
            row(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager::setLastPlaylist,
                    Audio472455_PlaylistManager::getLastPlaylist),
            row(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager::setCurrentPlaylist,
                    Audio472457_PlaylistManager::getCurrentPlaylist),
            row(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager::setCurrentPlaylist,
                    Audio472459_PlaylistManager::getCurrentPlaylist),
            row(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager::setCurrentPlaylist,
                    Audio472461_PlaylistManager::getCurrentPlaylist));
    }

    private static Object[] row(final Class<? extends IntentService> manager,
            final Consumer<Playlist> setCurrent, final Supplier<Playlist> current) {
        // The element order must match the constructor's parameters, name first.
        return new Object[] { manager.getSimpleName(), manager, setCurrent, current };
    }

    private final Class<? extends IntentService> manager;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagersTest(final String name, final Class<? extends IntentService> manager,
            final Consumer<Playlist> setCurrent, final Supplier<Playlist> current) {
        this.manager = manager;
        this.setCurrent = setCurrent;
        this.current = current;
        // For example, "Audio471013_PlaylistManager" gives
        // "com.nordeto.jackkicmmusicofalbum.Audio471013.PlaylistManager.".
        this.prefix = "com.nordeto.jackkicmmusicofalbum." + name.replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    @Before
    public void listen() {
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (final String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // A receiver is registered for every test instance, collecting only this manager's five
        // broadcast actions into broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static state held by the manager class, so it is cleared so that
        // one test's playlist does not carry into the next.
        setCurrent.accept(null);
    }

    private Intent intent(final String action) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * Each call builds and creates a new service instance, so no cancel flag or other instance
     * state carries over unless the same instance is reused.
     */
    private IntentService service() {
        return Robolectric.buildIntentService(manager).create().get();
    }

    /** Runs the job on the service and gives the broadcasts it sent, each as "ACTION STATUS". */
    private String run(final IntentService service, final Intent intent) throws Exception {
        // Looks the method up on the manager class itself, and setAccessible lets the test invoke
        // it regardless of its access modifier.
        final Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Cleared before the job so the result holds only the broadcasts this job sent.
        broadcasts.clear();
        handle.invoke(service, intent);
        // Local broadcasts are delivered through the main looper, so they reach the receiver only
        // once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        final StringBuilder sent = new StringBuilder();
        for (final Intent b : broadcasts) {
            // For example, a ".broadcast.PLAYLIST_SAVED" intent without a STATUS extra becomes
            // "PLAYLIST_SAVED null".
            sent.append(sent.length() > 0 ? ", " : "").append(b.getAction().substring(b.getAction().lastIndexOf('.') + 1))
                    .append(' ').append(b.getStringExtra(EXTRA + "STATUS"));
        }
        return sent.toString();
    }

    private String run(final Intent intent) throws Exception {
        return run(service(), intent);
    }

    /**
     * Managers name their static status reader either readStatus or getStatus, so the second name
     * is tried when the first is absent; invoking with a null target needs it to be static.
     */
    private PlaylistStatus status() throws Exception {
        Method read;
        try {
            read = manager.getDeclaredMethod("readStatus", ContextWrapper.class);
        } catch (final NoSuchMethodException e) {
            read = manager.getDeclaredMethod("getStatus", ContextWrapper.class);
        }
        read.setAccessible(true);
        return (PlaylistStatus) read.invoke(null, app);
    }

    private static Playlist playlist() {
        final Playlist playlist = new Playlist();
        playlist.id = "album";
        playlist.title = "Album";
        return playlist;
    }

    /**
     * With SAVE_AFTER_EXPANDING set, a successful expansion also saves, which is why it produces
     * two broadcasts.
     */
    private Intent expand(final int titles) {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Rewrites the saved file's timestamp. */
    private void stamp(final long timestamp) throws Exception {
        // Parses the saved file as JSON, replaces only its "timestamp" field, and writes it back,
        // so the load tests can age the file without changing its content.
        final File file = app.getFileStreamPath(FILE);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadsThePlaylistItSaved() throws Exception {
        final Playlist saved = playlist();
        final AudioItem track = new AudioItem();
        track.title = "One";
        track.url = "http://localhost/one.mp3";
        saved.tracks.add(track);
        setCurrent.accept(saved);
        assertEquals("PLAYLIST_SAVED null", run(intent("SAVE")));
        assertEquals(PlaylistStatus.SAVED, status());

        setCurrent.accept(null);
        assertEquals("PLAYLIST_LOADED null", run(intent("LOAD")));
        // A successful load moves the status from SAVED to FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Album", current.get().title);
        assertEquals("http://localhost/one.mp3", current.get().tracks.get(0).url);
    }

    @Test
    public void expandsTheAppsArraysAndSavesThem() throws Exception {
        setCurrent.accept(playlist());
        assertEquals("PLAYLIST_EXPANDED null, PLAYLIST_SAVED null", run(expand(R.array.playlist_titles)));
        final AudioItem second = current.get().tracks.get(1);
        assertEquals("track2.mp3 Track 2 Second track", second.fileName + " " + second.title + " " + second.description);
        // Reads AudioService's static expandedPlaylist to check that expansion hands over the very
        // same playlist instance, not a copy.
        final Field told = AudioService.class.getDeclaredField("expandedPlaylist");
        told.setAccessible(true);
        assertSame(current.get(), told.get(null));

        setCurrent.accept(null);
        assertEquals("PLAYLIST_LOADED null", run(intent("LOAD")));
        assertEquals(2, current.get().tracks.size());
    }

    @Test
    public void expansionNeedsAPlaylistAndArraysOfOneLength() throws Exception {
        assertEquals("ERROR ERROR_EXPANDING", run(expand(R.array.playlist_titles)));
        setCurrent.accept(playlist());
        // The framework array's length differs from the app's arrays, so expansion fails even
        // though a playlist is set.
        assertEquals("ERROR ERROR_EXPANDING", run(expand(android.R.array.emailAddressTypes)));
        // Neither failed expansion saved anything, so no file was written.
        assertEquals(0, app.fileList().length);
    }

    @Test
    public void loadRefusesMissingStaleFutureAndUnreadableFiles() throws Exception {
        // An empty filename is an ERROR broadcast, while a missing file below is a NOT_LOADED with
        // status NOT_FOUND.
        assertEquals("ERROR ERROR_LOADING", run(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(intent("LOAD")));

        setCurrent.accept(playlist());
        run(intent("SAVE"));
        setCurrent.accept(null);
        // A file 25 hours old is refused as STALE under the default age limit.
        stamp(System.currentTimeMillis() - 25 * 3600 * 1000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD")));
        // A timestamp one hour in the future is also treated as STALE.
        stamp(System.currentTimeMillis() + 3600 * 1000L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent("LOAD")));
        // A max age of 0 accepts the same future-stamped file, so 0 turns the age check off.
        assertEquals("PLAYLIST_LOADED null", run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));

        setCurrent.accept(null);
        // Content that cannot be parsed gives NOT_LOADED with ERROR_LOADING and leaves the current
        // playlist null.
        Files.write(app.getFileStreamPath(FILE).toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(intent("LOAD")));
        assertNull(current.get());
    }

    @Test
    public void saveNeedsAPlaylist() throws Exception {
        // Saving with no current playlist fails, and the failure is also kept as the readable
        // status.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        setCurrent.accept(playlist());
        run(intent("SAVE"));
        final IntentService service = service();
        // The cancel is sent to the same instance the later jobs run on, and both of those jobs
        // then report as cancelled.
        service.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING", run(service, intent("LOAD")));
        assertEquals("ERROR CANCELLED_EXPANDING", run(service, expand(R.array.playlist_titles)));
        // The playlist set above is still current and has no tracks, so the cancelled expansion
        // added none and the cancelled load did not replace it.
        assertEquals(0, current.get().tracks.size());
    }
}

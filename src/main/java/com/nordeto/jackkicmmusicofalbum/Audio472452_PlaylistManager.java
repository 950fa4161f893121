/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Each step writes a
 * PlaylistStatus to shared preferences and reports its outcome through LocalBroadcastManager. The
 * intent action selects the branch in onHandleIntent, and extras carry the filename, resource ids
 * and maximum age. A loaded or expanded playlist is held in the static currentPlaylist, which the
 * expand and save branches read. A cancel request is handled in onStartCommand by setting volatile
 * state that the worker checks after loading or expanding.
 */
package com.nordeto.jackkicmmusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService {

    /**
     * LOAD and CANCEL are private, so load intents are built through createLoadIntent; EXPAND and
     * SAVE are package-visible.
     */
    private static final String ACTION_LOAD = "com.nordeto.jackkicmmusicofalbum.Audio472452.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.nordeto.jackkicmmusicofalbum.Audio472452.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.nordeto.jackkicmmusicofalbum.Audio472452.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.nordeto.jackkicmmusicofalbum.Audio472452.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_BASENAME = "com.nordeto.jackkicmmusicofalbum.Audio472452.PlaylistManager.broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASENAME + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASENAME + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASENAME + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASENAME + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_BASENAME + "ERROR";

    private static final String EXTRA_PARAM_BASENAME =
            "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PARAM_BASENAME + "FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PARAM_BASENAME + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PARAM_BASENAME + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PARAM_BASENAME + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PARAM_BASENAME + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PARAM_BASENAME + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PARAM_BASENAME + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PARAM_BASENAME + "STATUS";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; if the extra is absent,
     * onHandleIntent uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PARAM_BASENAME + "MAX_AGE_MILLISECS";

    /**
     * This preferences file holds a single key, STATUS, whose value is a PlaylistStatus constant
     * name.
     */
    private static final String PLAYLIST_PREFS_NAME =
            "com.nordeto.jackkicmmusicofalbum.Audio472452.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREF = "STATUS";

    /**
     * Assigned in onCreate; every broadcast below goes through it, so they reach only receivers
     * registered locally in this app process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to saveStatus; broadcastError copies it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One field serves both loading and saving; onDestroy and a cancel request mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance of the service in the process.
     */
    private static Playlist currentPlaylist;

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    /**
     * A max age of 0 skips the staleness check, so a file with any timestamp is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
            Audio472452_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns a Playlist only when the file reads without failure or cancellation and is not
     * stale; every other outcome returns null, with the status left as it explains. For example,
     * with maxAgeMillis 86400000 and a file written 90000000 ms before now, age exceeds the limit,
     * STALE is saved and null is returned. A timestamp in the future gives a negative age and is
     * also treated as stale.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist p = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The current time is taken before read(), so the file's age is measured from the
                // start of the load.
                final long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // If the loader failed, ERROR_LOADING is written; if it was cancelled, no status is
                // written here. Either way null is returned.
                if (playlistFile.hasFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        saveStatus(PlaylistStatus.STALE);
                    }
                    else {
                        p = playlistFile.toPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                        // The status is FRESH and AudioService has been told before onHandleIntent
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the persisted status, so any component with a Context can query it without binding to
     * the service. An absent key gives UNKNOWN. A stored name that is not an enum constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
            context.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PLAYLIST_STATUS_PREF)) {
            final String statusName =
                preferences.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPrefsName() { return PLAYLIST_PREFS_NAME + "."; }
    
    /**
     * Lets callers supply the playlist that EXPAND and SAVE act on without going through a load.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast; a
     * null filename is left out of that broadcast. On success the status becomes SAVED and a SAVED
     * broadcast carries the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing, so onDestroy, which skips cancellation while the status is
        // SAVING, leaves the write to finish.
        saveStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.write(this, filename);
            saveStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        }
        catch (final IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first because broadcastError reads it. commit() writes synchronously,
     * so readStatus in other components sees the new value once this returns; blocking is
     * acceptable on the worker thread.
     */
    private void saveStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences =
            getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers call saveStatus first so the EXTRA_STATUS sent here describes the failure.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = Audio472452_PlaylistManager.readStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * True while a load or an expansion is recorded as in progress, judged only from the persisted
     * status.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = Audio472452_PlaylistManager.readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = Audio472452_PlaylistManager.readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A reading or writing loader is marked CANCELLED unless a save is in progress, and a pending
     * or running expander is cancelled. The worker then sees these states at its next check.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Intents run one at a time on the single worker thread in arrival order, so a LOAD queued
     * before an EXPAND finishes before the EXPAND starts.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is saved first so isLoadingOrExpanding reports true during the read.
            saveStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if (filename == null || "".equals(filename)) {
                saveStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation takes precedence over whatever loadPlaylist saved. Even if a playlist
            // was read and AudioService was already told, currentPlaylist is left unchanged and an
            // error broadcast is sent.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                saveStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // At this point status holds what loadPlaylist saved, for example STALE, NOT_FOUND or
            // ERROR_LOADING, so receivers can tell the cases apart.
            if (playlist == null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            if (playlist == null) {
                return;
            }
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only on a successful, uncancelled load.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
        else if (ACTION_EXPAND.equals(action)) {
            saveStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist stored by a previous load or setCurrentPlaylist;
            // without one it fails with ERROR_EXPANDING.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // All four resource ids must be supplied: a missing extra leaves 0, and
            // getStringArray(0) throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test. If the flag is set, savePlaylist then
            // reports ERROR_SAVING after the expansion succeeds.
            final boolean saveAfterExpanding = !("".equals(savePlaylistFilename)) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else {
                final Resources resources = getResources();
                if (resources != null && playlist != null) {
                    // The expander copies id, title and metadata from the current playlist, and
                    // its tracks come from the four parallel string arrays.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.description = playlist.description;
                        playlistExpander.album = playlist.album;
                        playlistExpander.artist = playlist.artist;
                        playlistExpander.artwork = playlist.artwork;
                        expandedPlaylist =
                            playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during the build discards the result, even if build() returned
            // a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                // EXPANDED is saved and AudioService is told before the broadcast. currentPlaylist
                // then becomes the expanded playlist, so a later SAVE writes the expanded version.
                saveStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                             expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving runs in the same worker call after the broadcast, moving the status from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, savePlaylistFilename);
                }
            }
            else {
                saveStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            saveStatus(PlaylistStatus.SAVING);
            // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The cancel intent is still passed to super and later ignored by
     * onHandleIntent. stopSelf leads to onDestroy, which repeats the cancellation checks.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

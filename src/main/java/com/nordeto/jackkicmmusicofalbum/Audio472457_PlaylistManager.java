/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * playlist file, expanding the current playlist with tracks from string-array resources, and
 * saving it. Results go out as local broadcasts. Each step's status is kept in a volatile field
 * and persisted to SharedPreferences, so the static readStatus and is* helpers can report it
 * without a service instance. The static currentPlaylist links the actions: a load sets it, and an
 * expand reads it and replaces it with the expanded copy. A save writes it, so expand and save
 * need an earlier load or setCurrentPlaylist. Cancel intents are caught in onStartCommand on the
 * main thread, which flags the loader or expander the worker is using.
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

public class Audio472457_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts use PREFIX, but extras use the shorter EXTRA_PREFIX. Senders and
     * receivers must use these constants rather than rebuild the strings, and getPrefix exposes
     * only PREFIX.
     */
    private static final String PREFIX = "com.nordeto.jackkicmmusicofalbum.Audio472457.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String BROADCAST_ERROR = PREFIX +
                                                  "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX +
                                                      "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX +
                                                    "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX +
                                                        "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX +
                                                   "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
                                                    "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX +
                                                 "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +
                                                     "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
                                                  "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +
                                                    "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
                                                     "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX +
                                               "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
                                                      "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +
                                                   "extra.TRACK_TYPES_RES_ID";
    /**
     * SharedPreferences file holding the status under STATUS_SAVE_KEY as an enum name; readStatus
     * parses it back with valueOf.
     */
    private static final String STATUS_STORE = "com.nordeto.jackkicmmusicofalbum.Audio472457.PlaylistManager";
    private static final String STATUS_SAVE_KEY = "STATUS";
    /**
     * Static, so the playlist outlives any single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing here sets it back to false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields, and volatile, so onStartCommand and onDestroy on the main thread can cancel
     * the instance the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * broadcastError and the not-loaded broadcast read this field, so setStatus must run before
     * either of them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    /**
     * Passes 0 as the max age, which turns off the age check in loadPlaylist because that check
     * needs maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null if reading was cancelled or failed, if the file is too old, or on an I/O error.
     * A failed read sets ERROR_LOADING and the last two set a status (STALE, NOT_FOUND or
     * ERROR_LOADING); a cancelled read leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // The time is taken before the read, so time spent reading does not count toward the
            // file's age.
            final long currentTimeMillis = System.currentTimeMillis();

            playlistLoader.read(this, filename);
            if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return null;
            }

            // For example, with a max age of 86400000, a timestamp 1000 ms in the future gives
            // -1000 and one 90000000 ms old exceeds the limit; both are STALE.
            final long timeDeltaMillis = currentTimeMillis - playlistLoader.timestamp;

            if (maxAgeMillis > 0L &&
                    (timeDeltaMillis < 0L || timeDeltaMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistLoader.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist here, before onHandleIntent stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
            context.getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);

        if (sharedPreferences != null &&
                sharedPreferences.contains(STATUS_SAVE_KEY)) {
            String statusString =
                sharedPreferences.getString(STATUS_SAVE_KEY, PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusString);
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
     * SAVING is set again here because the expand path arrives with status EXPANDED, and onDestroy
     * leaves the loader uncancelled while SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist for writing and replaces any earlier loader, so a cancel
        // reaches this write.
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.write(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // The status is persisted so that other components can query it.
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously on the worker thread, so a readStatus from another component
        // sees the new value once this returns.
        this.status = status;

        SharedPreferences sharedPreferences =
            getSharedPreferences(STATUS_STORE, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(STATUS_SAVE_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field; the filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted value rather than the instance field, so they work
        // whether or not the service is running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this manager, which exists only after onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so an in-progress write is not marked cancelled.
        // Any other read or write in progress is cancelled, as is a pending or running expander.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                    playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports it at once.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra the max age is 86400000 ms (24 hours); createLoadIntent
                // overrides it with 0.
                final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancelled read makes loadPlaylist return null without changing the status, and
                // CANCELLED_LOADING replaces it here. The expander checked is one left from an
                // earlier expand in this instance.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
    
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                 playlist.id);
    
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // EXTRA_STATUS carries the reason loadPlaylist recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = playlist.id;
                // A missing resource id stays 0, and Resources.getStringArray throws
                // Resources.NotFoundException for it, so callers must supply all four.
                final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                boolean saveAfterExpanding = false;

                // The save flag is read only when the filename is not exactly "". A null filename
                // still passes this test, and savePlaylist later rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                               false);
                }

                Playlist expandedPlaylist = null;

                // The cancel flag is checked once, before any resources are read or an expander is
                // built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        // The expander takes the source's id and title and copies its description,
                        // author, category and artwork. The tracks come from four parallel string
                        // arrays.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            final String[] fileList =
                                resources.getStringArray(filesResId);
                            final String[] titleList =
                                resources.getStringArray(titlesResId);
                            final String[] descriptionList =
                                resources.getStringArray(descriptionsResId);
                            final String[] trackTypeList =
                                resources.getStringArray(trackTypesResId);

                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.artwork = playlist.artwork;
                            expandedPlaylist =
                                playlistExpander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                        }
                    }
                }

                // onStartCommand or onDestroy may cancel the expander during addTracks or build.
                // In that case the built playlist is discarded, even if it is non-null.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // The order here is EXPANDED status, then AudioService, then the stored
                    // playlist and its broadcast. The optional save comes last, so
                    // PLAYLIST_EXPANDED always precedes PLAYLIST_SAVED or the save error.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; currentPlaylist is replaced with
                    // it below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist or no filename, savePlaylist turns this into
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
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

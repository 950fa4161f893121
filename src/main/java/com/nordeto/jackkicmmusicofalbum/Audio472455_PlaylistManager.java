/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Progress is kept in the status field and in a private preferences
 * file, so the static readStatus, isLoading, isSaving and isExpanding helpers can answer from any
 * component. LOAD reads a file into a Playlist, EXPAND builds a new one from the last playlist
 * plus string-array resources, and SAVE writes the last playlist out. The static lastPlaylist
 * links these steps, so EXPAND and SAVE need an earlier LOAD or EXPAND in the same process. CANCEL
 * acts at once in onStartCommand instead of waiting in the queue.
 */
package com.nordeto.jackkicmmusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate; every broadcast of this service goes through it, so they stay inside the
     * app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile, as are loader, expander and cancelRequested, because onStartCommand and onDestroy
     * run on the main thread while onHandleIntent writes these on the worker thread. It mirrors
     * the last value setStatus wrote to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader of the current load or save; onStartCommand and onDestroy mark it CANCELLED to
     * stop a read or write in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a CANCEL intent sets this, nothing here clears it, so every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so it outlives the service instance while the process lives; it is the input of
     * EXPAND and SAVE and is replaced after each successful LOAD or EXPAND.
     */
    private static Playlist lastPlaylist;

    public Audio472455_PlaylistManager()
    {
        super("Audio472455_PlaylistManager");
    }

    /**
     * Returns the playlist, or null after a failed, cancelled or stale read or an IOException.
     * Each of these sets a status except the cancel, which onHandleIntent reports. A maxAgeMillis
     * of zero or less skips the freshness check. On success the status becomes FRESH and
     * AudioService gets the playlist before it is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try
        {
            // Taken before the read, so the time the read takes is not added to the file's age.
            long now = System.currentTimeMillis();

            loader.read(this, filename);
            // A failed read is reported as ERROR_LOADING; both failed and cancelled reads return
            // null before the timestamp is used.
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) // loaded being canceled
                return null;

            // Example: a timestamp 5,000 ms before now with maxAgeMillis 86,400,000 gives an age
            // of 5,000 and loads; a timestamp 1,000 ms after now gives -1,000 and is STALE.
            long ageMillis = now - loader.timestamp;

            // Si se ha especificado la antigüedad máxima del fichero...
            if (maxAgeMillis > 0)
            {
                // If the file is too "old" or dated in the future don't load it (not fresh).
                if ((ageMillis < 0) || (ageMillis > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

            playlist = loader.toPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
        }
        catch (IOException e)
        {
            // A missing file becomes NOT_FOUND without a stack trace; any other IOException is
            // printed and reported as ERROR_LOADING.
            PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
            if (e instanceof FileNotFoundException)
                status = PlaylistStatus.NOT_FOUND;
            else
                e.printStackTrace();

            setStatus(status);
        }
        return playlist;
    }

    /**
     * True during an expand as well as a load.
     */
    static boolean isLoading(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return ((status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return (status==PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * for a string that is not a PlaylistStatus constant name; setStatus stores only such names.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistManagerPrefs =
                cw.getSharedPreferences("com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager", MODE_PRIVATE);
        if (playlistManagerPrefs != null)
            if (playlistManagerPrefs.contains("STATUS"))
            {
                String statusAsString = playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusAsString);
            }
        return status;
    }

    /**
     * EXPANDING counts as saving as well as SAVING itself.
     */
    static boolean isSaving(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 turns off the freshness check in loadPlaylist, so a load started this way
     * accepts a file of any age. An intent without this extra gets the 24-hour default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent("com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager.action.LOAD", null,
                context, Audio472455_PlaylistManager.class);
        result.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Needs a non-null playlist and a filename that is neither null nor empty. Otherwise, or if
     * the write throws IOException, the status becomes ERROR_SAVING and an ERROR broadcast carries
     * the filename. Success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try
            {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here means the error path below runs only after rejected input or a
                // failed write.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The common prefix of the action and broadcast names this service uses, for callers that
     * build or match them.
     */
    public static String getActionPrefix()
    {
        return "com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left running, so a save in progress is not cut
        // off when the service is destroyed. Otherwise a loader that is reading or writing is
        // marked CANCELLED.
        if ((status!=PlaylistStatus.SAVING) && (loader!=null))
            if ((loader.isReading()) || (loader.isWriting()))
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;

        // A pending or running expander is cancelled as well.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // CANCEL is handled here because onStartCommand runs on the main thread as soon as the
            // intent arrives, while onHandleIntent would reach it only after the current work. The
            // super call still queues the intent, and onHandleIntent does nothing with it.
            if ("com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelRequested = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME");
                // Without this extra the max age defaults to 86,400,000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is made.
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loadPlaylist returns, so a cancel during the read ends as
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. An expander left cancelled by
                // an earlier EXPAND in this instance also counts.
                if (cancelRequested || ((loader!=null) && loader.isCancelled()) || ((expander!=null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver of PLAYLIST_LOADED already
                        // finds the playlist through getLastPlaylist.
                        setLastPlaylist(playlist);
                        broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else
                if ("com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager.action.EXPAND".equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);

                    // This local shadows the static field and holds the playlist to expand.
                    final Playlist lastPlaylist = getLastPlaylist();
                    if (lastPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                        return;
                    }
                    String playlistId = lastPlaylist.id;

                    // Each resource id is 0 when its extra is absent.
                    int filesXmlResId = intent.getIntExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesXmlResId = intent.getIntExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsXmlResId = intent.getIntExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int songTypesXmlResId = intent.getIntExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME");
                    // A save follows only when the flag extra is true and the filename is not
                    // empty. A null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                    && intent.getBooleanExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    final Resources resources;
                    Playlist expandedPlaylist = null;
                    if (cancelRequested)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    } else
                    if (lastPlaylist != null)
                    {
                        resources = getResources();
                        if (resources != null)
                            {
                            // The expander takes the last playlist's id and title, then its
                            // description, artwork, author and category below. Its tracks come
                            // from the four string arrays read from resources.
                            expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
                            if (expander != null)
                                {
                                final String files[] = resources.getStringArray(filesXmlResId);
                                final String titles[] = resources.getStringArray(titlesXmlResId);
                                final String descriptions[] = resources.getStringArray(descriptionsXmlResId);
                                final String types[] = resources.getStringArray(songTypesXmlResId);

                                expander.description = lastPlaylist.description;
                                expander.artwork = lastPlaylist.artwork;
                                expander.author = lastPlaylist.author;
                                expander.category = lastPlaylist.category;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checked after the build, so a cancel from onStartCommand or onDestroy during
                    // the expand is reported as CANCELLED_EXPANDING with the old playlist id.
                    if ((expander != null) && expander.isCancelled()) // expanding being canceled
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // On success the expanded playlist replaces lastPlaylist before
                    // PLAYLIST_EXPANDED is sent, so a later SAVE writes the expanded playlist.
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLastPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                    if ("com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager.action.SAVE".equals(action))
                    {
                        // savePlaylist sets SAVING again; setting it here makes the busy state
                        // visible before the last playlist is read.
                        setStatus(PlaylistStatus.SAVING);

                        final Playlist lastPlaylist = getLastPlaylist();
                        String filename = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME");
                        savePlaylist(lastPlaylist, filename);
                    }
                    else
                        if ("com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager.action.CANCEL".equals(action))
                        {
                            // Cancellation is handled in onStartCommand()
                        }
        }
    }

    /**
     * Updates the field and commits the status name under "STATUS". Commit writes synchronously,
     * so readStatus elsewhere sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences playlistManagerPrefs =
                getSharedPreferences("com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager", MODE_PRIVATE);

        if (playlistManagerPrefs != null)
        {
            SharedPreferences.Editor playlistManagerPrefsEditor = playlistManagerPrefs.edit();
            if (playlistManagerPrefsEditor != null)
            {
                playlistManagerPrefsEditor.putString("STATUS", status.name());
                playlistManagerPrefsEditor.commit();
            }
        }
    }

    /**
     * Sends an ERROR broadcast with the current status. The filename and playlist id are added
     * only when not null, so receivers may find either one absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.nordeto.jackkicmmusicofalbum.Audio472455.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}

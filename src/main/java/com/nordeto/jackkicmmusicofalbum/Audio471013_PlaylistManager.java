/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager broadcasts. The current playlist
 * lives in a static field that load and expand write and that expand and save read, so an expand
 * or save needs an earlier load or a setCurrentPlaylist call. Progress is kept as a PlaylistStatus
 * both in a field and in SharedPreferences, so other components can read it through the static
 * getStatus helpers. A cancel request is caught in onStartCommand on the main thread and marks the
 * live store and expander through volatile fields while the worker is busy.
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

/**
 * An {@link IntentService} subclass for handling playlist loading and expansion in
 * a background thread.
 * <p>
 * IntentService semantics ensure a single instance of PlaylistManager at a time.
 * 
 */
public class Audio471013_PlaylistManager extends IntentService {

    /**
     * With its trailing dot dropped, the same prefix names the SharedPreferences file that holds
     * the status.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX
    = "com.nordeto.jackkicmmusicofalbum.Audio471013.PlaylistManager.";

    /**
     * An {@code Intent} action to load a playlist from file in a background
     * thread. <code>extra</code> fields may be provided to control loading
     * with some flexibility.
     * 
     * @see Audio471013_PlaylistManager#EXTRA_FILENAME
     * @see #EXTRA_MAX_AGE_MILLISECS
     */
    private static final String ACTION_LOAD
    = "com.nordeto.jackkicmmusicofalbum.Audio471013.PlaylistManager.action.LOAD";
    
    /**
     * An {@code Intent} action to expand the {@link #getCurrentPlaylist() current playlist}
     * object in a background thread.
     * 
     * @see #EXTRA_FILES_RES_ID
     * @see #EXTRA_TITLES_RES_ID
     * @see #EXTRA_DESCRIPTIONS_RES_ID
     * @see #EXTRA_TRACK_TYPES_RES_ID
     * 
     * @see #EXTRA_SAVE_AFTER_EXPANDING
     * @see #EXTRA_FILENAME
     * 
     * @see PlaylistStatus
     * 
     * @see com.nordeto.jackkicmmusicofalbum.Playlist.PlaylistExpander
     * 
     */
    private static final String ACTION_EXPAND
    = "com.nordeto.jackkicmmusicofalbum.Audio471013.PlaylistManager.action.EXPAND";

    /** 
     * An {@code Intent} action to save a playlist from the {@link #getCurrentPlaylist() } 
     * object in a background thread.
     * 
     * @see #EXTRA_FILENAME
     */
    private static final String ACTION_SAVE 
    = "com.nordeto.jackkicmmusicofalbum.Audio471013.PlaylistManager.action.SAVE";

    /**
     * An {@code Intent} action to cancel the currently running
     * {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} or {@link #ACTION_SAVE} action.
     * 
     * @see Playlist.PlaylistExpander#cancel()
     * @see com.nordeto.jackkicmmusicofalbum.Playlist.PlaylistLoader.FileState#CANCELLED
     */
    private static final String ACTION_CANCEL 
    = "com.nordeto.jackkicmmusicofalbum.Audio471013.PlaylistManager.action.CANCEL";

    /**
     * Input file for a load, output file for a save or a post-expand save, and echoed on loaded,
     * saved and some error broadcasts.
     */
    static final String EXTRA_FILENAME
    = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME";

    /**
     * Staleness limit in milliseconds; zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
    = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * When true and the filename extra is not empty, the expanded playlist is saved to that file
     * right after the expanded broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
    = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Id of the loaded or expanded playlist; error broadcasts carry it only when a source playlist
     * is known.
     */
    private static final String EXTRA_PLAYLIST_ID
    = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of the string arrays handed to the expander. A missing extra reads as 0, which
     * getStringArray cannot resolve, so an expand intent needs all four.
     */
    private static final String EXTRA_FILES_RES_ID
    = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
    = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
    = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
    = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Holds PlaylistStatus.name() on not-loaded and error broadcasts, so receivers can map it back
     * with valueOf.
     */
    public static final String EXTRA_STATUS
    = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.STATUS";

    /**
     * An {@code Intent} action to notify listeners (through
     * an {@link android.support.v4.content.LocalBroadcastManager}) that
     * a {@link #ACTION_LOAD} action has completed successfully.
     *
     */
    public static final String BROADCAST_PLAYLIST_LOADED
    = "com.nordeto.jackkicmmusicofalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * An {@code Intent} action to notify listeners (through
     * an {@link android.support.v4.content.LocalBroadcastManager}) that
     * a {@link #ACTION_LOAD} action has failed.
     *
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
    = "com.nordeto.jackkicmmusicofalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An {@code Intent} action to notify listeners (through
     * an {@link android.support.v4.content.LocalBroadcastManager}) that
     * a {@link #ACTION_EXPAND} action has completed successfully.
     *
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED
    = "com.nordeto.jackkicmmusicofalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * An {@code Intent} action to notify listeners (through
     * an {@link android.support.v4.content.LocalBroadcastManager}) that
     * a {@link #ACTION_EXPAND}, {@link #ACTION_LOAD} or {@link #ACTION_SAVE} action has cancelled or errored.
     * 
     * <p>Note: If the status extra carries one of {@link PlaylistStatus#CANCELLED_LOADING CANCELLED_LOADING} or
     * {@link PlaylistStatus#CANCELLED_EXPANDING CANCELLED_EXPANDING} then 
     * the action was cancelled rather than failed.
     * 
     * @see #EXTRA_STATUS
     * @see #EXTRA_FILENAME
     * @see #EXTRA_PLAYLIST_ID
     */
    public static final String BROADCAST_ERROR
    = "com.nordeto.jackkicmmusicofalbum.Audio471013.PlaylistManager.broadcast.ERROR";

    /**
     * An {@code Intent} action to notify listeners (through
     * an {@link android.support.v4.content.LocalBroadcastManager}) that
     * a {@link #ACTION_SAVE} action has completed successfully.
     *
     */
    public static final String BROADCAST_PLAYLIST_SAVED
    = "com.nordeto.jackkicmmusicofalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";

    
    /**
     * Static, so it outlives each service instance for the life of the process and is what every
     * getCurrentPlaylist caller sees.
     */
    private static Playlist currentPlaylist = null;

    public Audio471013_PlaylistManager() {      
        // IntentService uses this name for its worker thread.
        super("Audio471013_PlaylistManager");
    }
    
    /**
     * Sets max age 0, so loads started through this intent are never reported STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
                ACTION_LOAD, 
                null, 
                context, 
                Audio471013_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager; onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {     
   
        // A store that is reading or writing is marked cancelled unless a save is under way, so a
        // save is not marked cancelled the way a load is.
        if ( status != PlaylistStatus.SAVING                   
                && this.store != null 
                && ( this.store.isReading() || this.store.isWriting() ) ) {
            this.store.state 
                = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        
        // Only a pending or running expander needs cancelling.
        if ( this.expander != null 
                && ( expander.isPending() || expander.isRunning() ) ) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent orgIntent) {
        if ( orgIntent != null ) {
            final String action = orgIntent.getAction();             
            if ( ACTION_LOAD.equals(action) ) {
                // Set before reading so isLoadingOrExpanding reports LOADING for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = orgIntent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = 
                    orgIntent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS,
                            86400000L);
                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if ( filename != null && ! "".equals(filename) ) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist whatever it returned: the cancel flag, a
                    // cancelled store or a cancelled expander all turn the outcome into
                    // CANCELLED_LOADING, replacing any status loadPlaylist set.
                    if ( this.cancelled 
                    		|| ( this.store != null && this.store.isCancelled() )
                    		|| ( this.expander != null && this.expander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if ( playlist != null ) {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast goes out, so receivers
                        // that call getCurrentPlaylist see it.
                        setCurrentPlaylist(playlist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    else {
                        // Load failures go out as BROADCAST_PLAYLIST_NOT_LOADED, not BROADCAST_ERROR,
                        // and carry the status that loadPlaylist left, such as STALE or NOT_FOUND.
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
                    
            if ( ACTION_EXPAND.equals(action) ) {  
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever a load or expand last made current; with none, the
                // error broadcast carries neither filename nor id.
                final Playlist playlist = getCurrentPlaylist();
                if ( playlist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so later error broadcasts carry the source playlist's id.
                final String playlistId = playlist.id;
                final int titlesResId = orgIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = orgIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);              
                final int trackTypesResId = orgIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final int filesResId = orgIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final String outPlaylistFileName = orgIntent.getStringExtra(EXTRA_FILENAME);
                
                boolean postExpandSave = false;
                
                Playlist newPlaylist = null;
                
                // A null filename also passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if ( ! "".equals(outPlaylistFileName) && 
                        orgIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ) {
                    postExpandSave = true;
                }
                
                // A cancel that arrived before this point skips building the expander altogether.
                if ( this.cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if ( playlist != null ) {              
                    final Resources res = getResources();
                    if ( res != null ) {
                        // Stored in the field before building, so onStartCommand or onDestroy can
                        // cancel it while addTracks runs.
                        this.expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.title);
                        if ( this.expander != null ) {                          
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The source playlist's description, created, source and updated
                            // values are copied so the expanded playlist keeps them.
                            this.expander.description = playlist.description;
                            this.expander.created = playlist.created;
                            this.expander.source = playlist.source;
                            this.expander.updated = playlist.updated;
                            newPlaylist = 
                                this.expander.addTracks(
                                    files, 
                                    titles, 
                                    descriptions, 
                                    trackTypes)
                                    .build();                           
                        }
                    }                  
                }
                
                // A cancel during the build is caught here; whatever build returned is dropped and
                // CANCELLED_EXPANDING is reported.
                if ( this.expander != null && this.expander.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if ( newPlaylist != null ) {
                    // EXPANDED is set before any save; a save then moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING, so listeners get the expanded broadcast
                    // first and the save result after.
                    setStatus(PlaylistStatus.EXPANDED);

                    // The service is told about the expanded playlist. broadcastExpanded then makes
                    // it current.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    broadcastExpanded(newPlaylist);                   

                    if ( postExpandSave ) {
                        savePlaylist(newPlaylist, outPlaylistFileName);
                    }

                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            
            // Saves the current playlist; a missing playlist or filename ends in ERROR_SAVING
            // through savePlaylist.
            if ( ACTION_SAVE.equals(action) ) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = orgIntent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);               
                return;
            }
            
            // super.onStartCommand still queues the cancel intent, so it arrives here after the
            // flags were already set and needs no work.
            if ( ACTION_CANCEL.equals(action) ) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
     * already running on the worker instead of waiting behind it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
                // Stays set for the life of this instance; the load and expand branches test it.
                this.cancelled = true;
                if ( this.store != null ) {
                    this.store.state
                    = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if ( this.expander != null ) {
                    this.expander.cancel();
                }
                // stopSelf asks the framework to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // Every intent, cancel included, still goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancellation, store error, stale data, missing file or IOException. On
     * cancellation the status is left unchanged; a store error is ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist pl = null;
        // A new loader for each load, held in the field so a cancel can mark it while read runs.
        this.store  = new Playlist.PlaylistLoader();
        if ( this.store != null ) {
            try {
                // Taken before the read, so the read's own duration does not count toward the age.
                final long t0 = System.currentTimeMillis();
                this.store.read(this, filename);
                
                // A cancelled read returns without touching the status; the caller then sets
                // CANCELLED_LOADING.
                if ( this.store.isCancelled() ) {
                    return pl;
                }
                
                if ( this.store.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return pl;
                }

                // E.g. t0 1,000,000 and timestamp 900,000 give an age of 100,000 ms, fresh under
                // the one-day default; a timestamp later than t0 gives a negative age and STALE.
                final long age = t0 - this.store.timestamp;
                if ( maxAgeMillis > 0
                        && ( age < 0 || age > maxAgeMillis ) )
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH and the AudioService notice both come before the caller's loaded
                // broadcast.
                pl = this.store.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
            } catch ( final FileNotFoundException e ) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }
   
    /**
     * Each failure path, null or empty arguments or an IOException from write, ends in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        boolean saved = false;
        if ( null !=  pl&& null != filename && ! "".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            // The store now wraps the playlist being written; onDestroy leaves it alone while the
            // status is SAVING.
            this.store  = new Playlist.PlaylistLoader(pl);
            if ( this.store != null ) {
                try {
                    this.store.write(this, filename);
                    // SAVED is set before the saved broadcast, so listeners that read getStatus
                    // see it.
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastSaved(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if ( ! saved ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status last persisted by any instance; UNKNOWN when no status key has been stored
     * yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = 
            context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 
                    Context.MODE_PRIVATE);
        if ( prefs != null && prefs.contains("STATUS")  ) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(final PlaylistStatus newStatus) {

        // The field feeds broadcast extras and onDestroy; the preference lets other components see
        // the status.
        this.status = newStatus;
        final SharedPreferences prefs = 
            getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 
                            Context.MODE_PRIVATE);
        if ( prefs != null ) {

            final SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so getStatus on another thread sees the new value
                // once setStatus returns.
                editor.commit();
            }
        }
    }
 
    /**
     * Called from the worker thread by the loaded and expanded paths before they broadcast.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status, so they work from any component without a service
     * instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status ==  PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status ==  PlaylistStatus.EXPANDING;
    }
   
    /**
     * Makes the expanded playlist current, replacing the one it was built from, before sending.
     */
    private void broadcastExpanded(final Playlist playlist) {
        if ( playlist != null ) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(i);

        }
    }
    
    private void broadcastSaved(final String filename) {        
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);         
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);     
        // The value comes from the status field, so each caller sets the status first.
        i.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null  ) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(i); 
    }
  
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * or mark them cancelled on the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus call; read by onDestroy and the broadcast helpers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  
}

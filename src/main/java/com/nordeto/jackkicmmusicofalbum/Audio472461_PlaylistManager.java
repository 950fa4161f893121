/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action: loading reads a file through Playlist.PlaylistLoader and checks its age,
 * expanding builds a larger playlist from four string-array resources with
 * Playlist.PlaylistExpander, and saving writes the current playlist through a loader. The static
 * currentPlaylist is shared with callers, and successful load and expand broadcasts replace it.
 * Every step records a PlaylistStatus in a field and in private SharedPreferences, so other
 * components can check progress through the static helpers. Cancel requests are handled in
 * onStartCommand on the main thread, which sets cancel state on the loader and expander the worker
 * thread is using.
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

public class Audio472461_PlaylistManager extends IntentService {
	/**
	 * Handed out by getActionPrefix; each ACTION_ and BROADCAST_ string below begins with this
	 * text.
	 */
	private static final String ACTION_PREFIX = "com.nordeto.jackkicmmusicofalbum.Audio472461.PlaylistManager.";
	private static final String ACTION_LOAD = "com.nordeto.jackkicmmusicofalbum.Audio472461.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.nordeto.jackkicmmusicofalbum.Audio472461.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.nordeto.jackkicmmusicofalbum.Audio472461.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.nordeto.jackkicmmusicofalbum.Audio472461.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.nordeto.jackkicmmusicofalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.nordeto.jackkicmmusicofalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.nordeto.jackkicmmusicofalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.nordeto.jackkicmmusicofalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.nordeto.jackkicmmusicofalbum.Audio472461.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key that hold the status as an enum name, so the status outlives a
	 * service instance and can be read without a running service.
	 */
	private static final String SHARED_PREFS_PLAYLIST_MANAGER = "com.nordeto.jackkicmmusicofalbum.Audio472461.PlaylistManager";
	private static final String SHARED_PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * 86,400,000 ms is 24 hours, used when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so one value is seen by every service instance and by callers of the getter and
	 * setter; the load and expand broadcasts replace it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Last value passed to setStatus; volatile because onDestroy and onStartCommand run on the
	 * main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;

	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the work in progress; each load or
	 * save creates a new loader, and each expand a new expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when the age
	 * limit is above zero, so any file that reads successfully is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the stored name, written by
	 * setStatus, is turned back into the enum constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(SHARED_PREFS_PLAYLIST_MANAGER_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(SHARED_PREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio472461_PlaylistManager() {
		super("Audio472461_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the loader is left alone, so a write in progress is not marked
	 * cancelled; otherwise an active read or write is marked CANCELLED and a pending or running
	 * expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isReading() || loader.isWriting())
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before any work so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maximumFileAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maximumFileAgeMilliSecs);
					// A cancel from onStartCommand, the loader or the expander all end as
					// CANCELLED_LOADING; when the load simply failed, the status that loadPlaylist
					// set travels in the not-loaded broadcast.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else
							broadcastPlaylistNotLoaded(filename);
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename fails at once without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Audio472461_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = currentPlaylist.id;
					// Callers must supply all four resource ids; a missing extra yields 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both the flag and a non-empty filename; a null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before expansion started ends here without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the current playlist's id, title,
							// author, artwork, album and genre, and takes its tracks from four
							// arrays read in parallel.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] playlistFiles = resources.getStringArray(playlistFilesResId);
								String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
								String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
								String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								expander.album = currentPlaylist.album;
								expander.genre = currentPlaylist.genre;
								expandedPlaylist = expander.addTracks(playlistFiles,
											playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					// Checked after build because a cancel from the main thread can arrive while
					// tracks are being added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is stored before AudioService and receivers are told; the
						// broadcast also makes the expanded playlist current, and an optional save
						// then moves the status through SAVING to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current at this moment; a null playlist or filename is
				// reported as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, so a cancel takes effect at once instead of
	 * waiting behind queued work; the cancel intent is still queued by super and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before reading so the age is measured from the request. Example: a
				// file stamped 1,000 ms ago against a 86,400,000 ms limit is accepted; a stamp in
				// the future gives a negative age and is treated as STALE.
				long currentTimeMillis = System.currentTimeMillis();
				loader.read(this, fileName);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = currentTimeMillis - loader.timestamp;
					if (maxAgeMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// AudioService learns of the playlist here, but currentPlaylist is only
					// replaced later, by broadcastPlaylistLoaded.
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ex) {
				// Returns null with NOT_FOUND, which onHandleIntent passes on in the not-loaded
				// broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorOccurred = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader now wraps the playlist to be written, so a cancel from onStartCommand
			// reaches this write; onDestroy skips it because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				errorOccurred = true;
			}
		} else
			errorOccurred = true;
		if (errorOccurred) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is updated before the caller's next step,
	 * such as a broadcast that receivers may answer by calling readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_PLAYLIST_MANAGER_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra lets receivers tell cancelled, missing and failed cases apart; filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist see
	 * the newly loaded playlist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio472461_PlaylistManager.currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * The status extra carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Like the loaded broadcast, this makes the expanded playlist current before receivers are
	 * told; only its id is sent.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio472461_PlaylistManager.currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Sent only after write returned without an IOException and the status became SAVED.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}

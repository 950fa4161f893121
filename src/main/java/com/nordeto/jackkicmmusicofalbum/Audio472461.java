/*
 * Lists the current playlist's tracks and shows a tag dialog for a clicked one.
 * Audio472461_PlaylistManager owns the playlist: onCreate requests a load when none is current,
 * and its broadcasts refresh the list or trigger an expansion from array resources. A track with a
 * URL is read by a TrackInfoFetcher under progress dialog 3. Audio472461TrackInfoCallback then
 * fills the fields, while Audio472461ErrorToast removes dialog 3 with a toast. The two fillers,
 * like handleLookupResult, call saveTrackInfo and set infoReady before showDialog(2).
 */
package com.nordeto.jackkicmmusicofalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

/**
 * Lists the album's tracks and shows the tags of the track clicked (dialog 2).
 */
public class Audio472461 extends Activity {

    /**
     * Private playlist file that is loaded at start and named in the expand request.
     */
    private static final String PLAYLIST_FILE = "Audio472461.playlist";

    /**
     * Prefix of each extra key on the expand intent; TITLES_RES_ID, for example, is sent as this
     * prefix plus TITLES_RES_ID.
     */
    private static final String EXTRA_PREFIX =
            "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.";

    /**
     * Set by Audio472461ShowDefaults, Audio472461TrackInfoCallback and handleLookupResult. A field
     * still null prints as null in fieldsText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Text stored by Audio472461LookupCallback on the neutral or positive button. It replaces the
     * track URL as the lookup dialog's starting text.
     */
    String lookupText;
    /**
     * True after a filler has assigned the fields and shown dialog 2; dialog 2's OK button clears
     * it.
     */
    boolean infoReady;

    /**
     * Read by the look-up button when lookupText is null, so a track must have been clicked first.
     */
    private AudioItem shownItem;
    /**
     * Current tag read or null; Audio472461ShowDefaults and the callback both call stopLookup,
     * which cancels and clears it.
     */
    private TrackInfoFetcher fetcher;
    private ProgressBar progress;
    private ListView list;
    /**
     * Null until dialog 2 is first created, so an earlier saveTrackInfo changes nothing.
     */
    private AlertDialog infoDialog;

    /**
     * A loaded or expanded playlist is listed; a playlist not loaded is expanded from the app's
     * arrays and saved, so the next start loads it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every action other than NOT_LOADED falls to the else branch.
            if ((Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(intent.getAction())) {
                final Playlist playlist = new Playlist();
                playlist.id = getPackageName();
                playlist.title = getString(R.string.app_name);
                // The new playlist becomes current before expansion, so getCurrentPlaylist no
                // longer returns null.
                Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
                final Intent expand = new Intent(
                        Audio472461_PlaylistManager.getActionPrefix() + "action.EXPAND",
                        null, Audio472461.this, Audio472461_PlaylistManager.class);
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
                        R.array.playlist_descriptions);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                // The manager is told to expand the arrays into that playlist and save the result
                // to PLAYLIST_FILE.
                startService(expand);
            } else {
                // LOADED and EXPANDED only need the spinner and the list refreshed.
                dismissProgress();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        progress = findViewById(R.id.progress);
        list = findViewById(R.id.list);
        list.setOnItemClickListener((parent, view, position, id) ->
                showTrackInfo((AudioItem) parent.getItemAtPosition(position)));
        final String prefix = Audio472461_PlaylistManager.getActionPrefix();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        // The manager's broadcasts carry this category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any load is started, so the answer cannot arrive with no receiver in
        // place.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // No load is started when the manager already has a current playlist.
        if (Audio472461_PlaylistManager.getCurrentPlaylist() == null) {
            startService(Audio472461_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
        // Shows the spinner if a load is running, and the current tracks or an empty list.
        dismissProgress();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; any running read is cancelled too.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        stopLookup();
        super.onDestroy();
    }

    /**
     * A track without a URL shows blank tags; otherwise its tags are read while dialog 3 shows.
     */
    private void showTrackInfo(final AudioItem item) {
        shownItem = item;
        if (item.url == null || "".equals(item.url)) {
            // Runs directly on the main thread. A track with no URL shows its title and a null
            // path.
            new Audio472461ShowDefaults(this, item).run();
        } else {
            showDialog(3);
            // The item is bound into the callback, so a later click does not change which track
            // this result fills.
            fetcher = new TrackInfoFetcher(new Audio472461TrackInfoCallback(this, item),
                    new Audio472461ErrorToast(this));
            fetcher.execute(item.url);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Cancelling this progress dialog calls stopLookup, so the fetch does not keep running.
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(d -> stopLookup());
            return dialog;
        }
        if (id == 2) {
            // Built from the fields as they are now. saveTrackInfo pushes later values into the
            // message.
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(fieldsText())
                    .setPositiveButton(android.R.string.ok, (d, which) -> infoReady = false)
                    .setNeutralButton(R.string.look_up, (d, which) -> DialogHost.showLookupDialog(
                            this,
                            lookupText != null ? lookupText : shownItem.url,
                            new Audio472461LookupCallback(this, shownItem),
                            new Audio472461ErrorToast(this)))
                    .create();
            return infoDialog;
        }
        // Any other id goes to the platform default.
        return super.onCreateDialog(id);
    }

    /**
     * One label: value line per field, six in all; the location line shows infoPath.
     */
    private String fieldsText() {
        return getString(R.string.title) + ": " + infoTitle + "\n"
                + getString(R.string.artist) + ": " + infoArtist + "\n"
                + getString(R.string.album) + ": " + infoAlbum + "\n"
                + getString(R.string.year) + ": " + infoYear + "\n"
                + getString(R.string.comment) + ": " + infoComment + "\n"
                + getString(R.string.location) + ": " + infoPath;
    }

    /**
     * A no-op when no read is running; the field is cleared so a second cancel is skipped.
     */
    void stopLookup() {
        if (fetcher != null) {
            fetcher.cancel(true);
            fetcher = null;
        }
    }

    /**
     * Updates only the text of a dialog 2 that already exists.
     */
    void saveTrackInfo() {
        if (infoDialog != null) {
            infoDialog.setMessage(fieldsText());
        }
    }

    /**
     * The spinner is visible only while loading or expanding. The adapter is rebuilt from the
     * current playlist or an empty list.
     */
    void dismissProgress() {
        progress.setVisibility(Audio472461_PlaylistManager.isLoadingOrExpanding(this)
                ? View.VISIBLE : View.GONE);
        final Playlist playlist = Audio472461_PlaylistManager.getCurrentPlaylist();
        list.setAdapter(new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1,
                playlist != null ? playlist.tracks : new ArrayList<AudioItem>()));
    }

    /**
     * Fills the fields the track-info callback fills from the tags read at the entered location.
     */
    void handleLookupResult(final AudioItem item, final TrackInfo info) {
        // With a null result the previous artist, album and year stay, and dialog 2 still reopens.
        if (info != null) {
            infoArtist = info.artist;
            infoAlbum = info.album;
            infoYear = info.year;
        }
        saveTrackInfo();
        infoReady = true;
        showDialog(2);
    }
}

/*
 * Lists one album's playlist and shows a clicked track's tags in dialog 2. It registers for the
 * playlist manager's local broadcasts before requesting a load of its playlist file, and that
 * request is made only if the manager holds no current playlist. LOADED and EXPANDED rebuild the
 * progress bar and list, and NOT_LOADED triggers an expand request built from the manager's own
 * action and extra constants. A click either runs Audio472452ShowDefaults, for a track with no
 * url, or runs a TrackInfoFetcher behind progress dialog 3. Helper classes reach the activity
 * through its package-private fields and methods.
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
public class Audio472452 extends Activity {

    /**
     * Passed to the load request and to the expand request, so both use one file name.
     */
    private static final String PLAYLIST_FILE = "Audio472452.playlist";

    /**
     * Tag values that fieldsText prints, each as a label and value line; an unset field prints as
     * null.
     */
    String editFileName;
    String editArtist;
    String editTitle;
    String editAlbum;
    String editGenre;
    String editUrl;
    String lookupText;
    /**
     * True after applyLookupResult opens dialog 2; the OK button resets it.
     */
    boolean editing;

    /**
     * The clicked item, used by dialog 2's Look up button for its url and for the callback it
     * binds.
     */
    private AudioItem shownItem;
    /**
     * Null when no read is running; clearLookup cancels the fetcher and clears this field.
     */
    private TrackInfoFetcher fetcher;
    private ProgressBar progress;
    private ListView list;
    /**
     * Set when dialog 2 is first built; updateEditFields does nothing while it is null.
     */
    private AlertDialog infoDialog;

    /**
     * A loaded or expanded playlist is listed; a playlist not loaded is expanded from the app's
     * arrays and saved, so the next start loads it.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (Audio472452_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    .equals(intent.getAction())) {
                final Playlist playlist = new Playlist();
                playlist.id = getPackageName();
                playlist.title = getString(R.string.app_name);
                Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
                // Explicit intent to the manager service, with the expand action taken from the
                // manager's constant.
                final Intent expand = new Intent(Audio472452_PlaylistManager.ACTION_EXPAND,
                        null, Audio472452.this, Audio472452_PlaylistManager.class);
                expand.putExtra(Audio472452_PlaylistManager.EXTRA_FILES_RES_ID,
                        R.array.playlist_files);
                expand.putExtra(Audio472452_PlaylistManager.EXTRA_TITLES_RES_ID,
                        R.array.playlist_titles);
                expand.putExtra(Audio472452_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.playlist_descriptions);
                expand.putExtra(Audio472452_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.playlist_track_types);
                // The filename extra is given here as a full key string, while the other extras
                // use manager constants.
                expand.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILE);
                expand.putExtra(Audio472452_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expand);
            } else {
                refreshViews();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        progress = findViewById(R.id.progress);
        list = findViewById(R.id.list);
        // Each list entry is an AudioItem, so the clicked one is cast to it and passed on.
        list.setOnItemClickListener((parent, view, position, id) ->
                showTrackInfo((AudioItem) parent.getItemAtPosition(position)));
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        // The manager's broadcasts carry this category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registration comes first, so a broadcast from the load started next cannot arrive
        // unseen.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // An existing current playlist is shown as is, and no reload is requested.
        if (Audio472452_PlaylistManager.getCurrentPlaylist() == null) {
            startService(Audio472452_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
        // Builds the list and bar at once from whatever the manager holds now.
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        // Stops broadcasts from reaching this destroyed activity, then cancels a pending tag read.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        clearLookup();
        super.onDestroy();
    }

    /**
     * A track without a URL shows blank tags; otherwise its tags are read while dialog 3 shows.
     */
    private void showTrackInfo(final AudioItem item) {
        shownItem = item;
        if (item.url == null || "".equals(item.url)) {
            // Runs synchronously, so this path neither shows dialog 3 nor starts a fetcher.
            new Audio472452ShowDefaults(this, item).run();
        } else {
            // Shown before the fetch starts; cancelling the dialog cancels the fetch through
            // clearLookup.
            showDialog(3);
            fetcher = new TrackInfoFetcher(new Audio472452TrackInfoListener(this, item),
                    new Audio472452ErrorToast(this));
            fetcher.execute(item.url);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Activity calls this only on the first showDialog for an id, then reuses the dialog until
        // it is removed.
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setCancelable(true);
            dialog.setOnCancelListener(d -> clearLookup());
            return dialog;
        }
        if (id == 2) {
            // The message is taken once at build time. Look up opens the lookup dialog with
            // lookupText, or the item's url while lookupText is null.
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(fieldsText())
                    .setPositiveButton(android.R.string.ok, (d, which) -> editing = false)
                    .setNeutralButton(R.string.look_up, (d, which) -> DialogHost.showLookupDialog(
                            this,
                            lookupText != null ? lookupText : shownItem.url,
                            new Audio472452LookupCallback(this, shownItem),
                            new Audio472452ErrorToast(this)))
                    .create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    private String fieldsText() {
        // With editAlbum "Live" and editGenre null, the album line ends ": Live" and the genre
        // line ends ": null".
        return getString(R.string.title) + ": " + editTitle + "\n"
                + getString(R.string.artist) + ": " + editArtist + "\n"
                + getString(R.string.album) + ": " + editAlbum + "\n"
                + getString(R.string.genre) + ": " + editGenre + "\n"
                + getString(R.string.file_name) + ": " + editFileName + "\n"
                + getString(R.string.location) + ": " + editUrl;
    }

    void clearLookup() {
        if (fetcher != null) {
            // Clearing the field after cancel makes a repeated call a no-op.
            fetcher.cancel(true);
            fetcher = null;
        }
    }

    void updateEditFields() {
        if (infoDialog != null) {
            // A cached dialog 2 would show its old text again, so its message is rebuilt here.
            infoDialog.setMessage(fieldsText());
        }
    }

    void refreshViews() {
        // The bar is visible only while the manager reports loading or expanding.
        progress.setVisibility(Audio472452_PlaylistManager.isLoadingOrExpanding(this)
                ? View.VISIBLE : View.GONE);
        final Playlist playlist = Audio472452_PlaylistManager.getCurrentPlaylist();
        // Builds a fresh adapter each time, with an empty list before any playlist exists.
        list.setAdapter(new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1,
                playlist != null ? playlist.tracks : new ArrayList<AudioItem>()));
    }

    /**
     * Fills the fields the track-info callback fills from the tags read at the entered location.
     */
    void applyLookupResult(final AudioItem item, final TrackInfo info) {
        // With a null result the three fields keep their old values, yet the dialog is still
        // refreshed and shown.
        if (info != null) {
            editArtist = info.artist;
            editTitle = info.title;
            editAlbum = info.album;
        }
        // The message is refreshed before showDialog, because a cached dialog 2 would not be
        // rebuilt.
        updateEditFields();
        editing = true;
        showDialog(2);
    }
}

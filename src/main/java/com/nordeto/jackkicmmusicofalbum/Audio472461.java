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
 * Lists the album's tracks and shows the tags of a clicked track.
 */
public class Audio472461 extends Activity {

    private static final String PLAYLIST_FILE = "Audio472461.playlist";
    private static final String EXTRA_PREFIX = "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.";

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    String trackInfoError;
    boolean infoReady;

    private AudioItem shownItem;
    private TrackInfoFetcher fetcher;
    private ProgressBar progress;
    private ListView list;
    private AlertDialog infoDialog;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if ((Audio472461_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(intent.getAction())) {
                expandPlaylist();
            } else {
                dismissProgress();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        progress = (ProgressBar) findViewById(R.id.progress);
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener((parent, view, position, id) ->
                showTrackInfo((AudioItem) parent.getItemAtPosition(position)));

        String prefix = Audio472461_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter();
        filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        if (Audio472461_PlaylistManager.getCurrentPlaylist() == null) {
            startService(Audio472461_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
        dismissProgress();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        stopLookup();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(dialog -> stopLookup());
            return progressDialog;
        case 2:
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> infoReady = false)
                    .setNeutralButton(R.string.look_up, (dialog, which) -> DialogHost.showLookupDialog(this,
                            trackInfoError != null ? trackInfoError : shownItem.url,
                            new Audio472461$16(this, shownItem),
                            new Audio472461$19(this)))
                    .create();
            return infoDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Shows the progress bar while the manager loads or expands, and lists the current tracks.
     */
    void dismissProgress() {
        progress.setVisibility(Audio472461_PlaylistManager.isLoadingOrExpanding(this) ? View.VISIBLE : View.GONE);
        Playlist playlist = Audio472461_PlaylistManager.getCurrentPlaylist();
        list.setAdapter(new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_1,
                playlist != null ? playlist.tracks : new ArrayList<AudioItem>()));
    }

    void stopLookup() {
        if (fetcher != null) {
            fetcher.cancel(true);
            fetcher = null;
        }
    }

    /**
     * Puts the info fields into dialog 2 while it exists.
     */
    void saveTrackInfo() {
        if (infoDialog != null) {
            infoDialog.setMessage(trackInfoText());
        }
    }

    void handleLookupResult(final AudioItem item, final TrackInfo info) {
        if (info != null) {
            infoArtist = info.artist;
            infoAlbum = info.album;
            infoYear = info.year;
        }
        saveTrackInfo();
        infoReady = true;
        showDialog(2);
    }

    private void showTrackInfo(final AudioItem item) {
        shownItem = item;
        if (item.url == null || "".equals(item.url)) {
            new Audio472461$18(this, item).run();
        } else {
            showDialog(3);
            fetcher = new TrackInfoFetcher(new Audio472461$17(this, item),
                    new Audio472461$19(this));
            fetcher.execute(item.url);
        }
    }

    /**
     * Makes the app's playlist current and has the manager expand it from the album arrays and save it.
     */
    private void expandPlaylist() {
        Playlist playlist = new Playlist();
        playlist.id = getPackageName();
        playlist.title = getString(R.string.app_name);
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(Audio472461_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                this, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private String trackInfoText() {
        return getString(R.string.title) + ": " + infoTitle + "\n"
                + getString(R.string.artist) + ": " + infoArtist + "\n"
                + getString(R.string.album) + ": " + infoAlbum + "\n"
                + getString(R.string.year) + ": " + infoYear + "\n"
                + getString(R.string.comment) + ": " + infoComment + "\n"
                + getString(R.string.location) + ": " + infoPath;
    }
}

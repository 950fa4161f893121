package com.nordeto.jackkicmmusicofalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its metadata and tracks. {@link PlaylistLoader} reads and writes it as a
 * JSON file in the app's private files, {@link PlaylistExpander} makes one from string arrays.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String created;
    public String source;
    public String updated;
    public String album;
    public String artist;
    public String artwork;
    public String author;
    public String category;
    public String comment;
    public String genre;
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    private static final String[] FIELDS = { "id", "title", "description", "created", "source",
        "updated", "album", "artist", "artwork", "author", "category", "comment", "genre" };
    private static final String[] TRACK_FIELDS = { "title", "fileName", "url", "description", "type" };

    private String[] values() {
        return new String[] { id, title, description, created, source, updated, album, artist,
            artwork, author, category, comment, genre };
    }

    private void setValues(final String[] v) {
        id = v[0]; title = v[1]; description = v[2]; created = v[3]; source = v[4]; updated = v[5];
        album = v[6]; artist = v[7]; artwork = v[8]; author = v[9]; category = v[10];
        comment = v[11]; genre = v[12];
    }

    private static String[] read(final JSONObject json, final String[] names) {
        final String[] v = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            v[i] = json.isNull(names[i]) ? null : json.optString(names[i]);
        }
        return v;
    }

    /**
     * Reads a playlist file ({@link #read}) or writes one ({@link #write}). A read or write that
     * sees {@link #state} set to {@link FileState#CANCELLED} stops.
     */
    public static class PlaylistLoader {

        public enum FileState { READY, READING, WRITING, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.READY;

        /** When the file was written, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from the app's private files. A missing file throws
         * FileNotFoundException; a file that is not a playlist ends in {@link FileState#FAILED}.
         */
        public void read(final Context context, final String filename) throws IOException {
            state = FileState.READING;
            final StringBuilder text = new StringBuilder();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            try {
                final JSONObject json = new JSONObject(text.toString());
                final Playlist p = new Playlist();
                p.setValues(Playlist.read(json, FIELDS));
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    final String[] v = Playlist.read(tracks.getJSONObject(i), TRACK_FIELDS);
                    final AudioItem item = new AudioItem();
                    item.title = v[0];
                    item.fileName = v[1];
                    item.url = v[2];
                    item.description = v[3];
                    item.type = v[4];
                    p.tracks.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = p;
                finish(FileState.DONE);
            } catch (final JSONException e) {
                finish(FileState.FAILED);
            }
        }

        /** The playlist that was read. */
        public Playlist toPlaylist(final Context context) {
            return playlist;
        }

        /** Writes the playlist to the app's private files, stamped with the current time. */
        public void write(final Context context, final String filename) throws IOException {
            state = FileState.WRITING;
            try {
                final JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                final String[] v = playlist.values();
                for (int i = 0; i < FIELDS.length; i++) {
                    json.put(FIELDS[i], v[i]);
                }
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("fileName", item.fileName)
                            .put("url", item.url)
                            .put("description", item.description)
                            .put("type", item.type));
                }
                json.put("tracks", tracks);
                final Writer writer = new OutputStreamWriter(
                        context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                finish(FileState.DONE);
            } catch (final JSONException e) {
                finish(FileState.FAILED);
                throw new IOException(e);
            } catch (final IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
        }

        /** Ends the job in the given state, unless it was cancelled meanwhile. */
        private void finish(final FileState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        public boolean isReading() {
            return state == FileState.READING;
        }

        public boolean isWriting() {
            return state == FileState.WRITING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }
    }

    /**
     * Makes a new playlist with the given id, title and metadata from parallel arrays of track
     * files, titles, descriptions and types.
     */
    public static class PlaylistExpander {
        public String description;
        public String created;
        public String source;
        public String updated;
        public String album;
        public String artist;
        public String artwork;
        public String author;
        public String category;
        public String comment;
        public String genre;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean mismatched;

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the four arrays; arrays of different lengths add nothing
         * and make {@link #build()} give null.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                final String[] descriptions, final String[] trackTypes) {
            pending = false;
            running = true;
            mismatched = files.length != titles.length || files.length != descriptions.length
                    || files.length != trackTypes.length;
            for (int i = 0; !mismatched && i < files.length && !cancelled; i++) {
                final AudioItem item = new AudioItem();
                item.url = files[i];
                item.fileName = files[i].substring(files[i].lastIndexOf('/') + 1);
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                tracks.add(item);
            }
            running = false;
            return this;
        }

        /** The new playlist, or null when the arrays differed in length or it was cancelled. */
        public Playlist build() {
            if (mismatched || cancelled) {
                return null;
            }
            final Playlist p = new Playlist();
            p.setValues(new String[] { id, title, description, created, source, updated, album,
                artist, artwork, author, category, comment, genre });
            p.tracks.addAll(tracks);
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}

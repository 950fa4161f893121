/*
 * Background service that loads, expands and saves a playlist, handling one queued request at a
 * time on a worker thread. LOAD reads a file through a PlaylistLoader and, on success, makes the
 * result the shared static current playlist. EXPAND adds tracks from four string-array resources
 * to that playlist through a PlaylistExpander and may then save it. SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, where the static helpers read it, and reports its outcome by local broadcast; a
 * CANCEL request, handled on the main thread, sets flags that the running work checks.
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

public class Audio472459_PlaylistManager extends IntentService {

    /**
     * Shared across the process through the static accessors: LOAD and EXPAND replace it on
     * success, while EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * These four are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    /**
     * Mirror of the last value passed to setStatus; broadcastError and onDestroy read this field
     * rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, so it exists before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR.
     */
    public static String getActionPrefix() {
        return "com.nordeto.jackkicmmusicofalbum.Audio472459.PlaylistManager.";
    }

    /**
     * Reads the status last persisted by setStatus and returns UNKNOWN when nothing was stored; a
     * stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.nordeto.jackkicmmusicofalbum.Audio472459.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ///ищем значение константы перечислений
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * This helper and the two below read the preferences anew on each call, so they see a status
     * written from the service's worker thread.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Builds an explicit LOAD request for this service; its max age of 0 turns off the staleness
     * check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String file) {

        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
                Audio472459_PlaylistManager.class);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME", file);
        intent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, which is how CANCEL reaches work
     * already running in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String actionType = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(actionType)) {

                cancelled = true;
                //если обьект чтения существует то ставим флаг на прерывание чтения, как и у расширения плейлиста
                if (loader != null) {
                    // Setting the loader state is how a read under way is told to stop;
                    // loadPlaylist and the LOAD branch then see isCancelled.
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                //отмены текущего сервиса
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on; if it reaches onHandleIntent, no branch matches it
        // and nothing happens.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the loader is left alone, so a write under way is not
        // cancelled here.
        if (status != PlaylistStatus.SAVING) {
            /// если объект загрузки плейлиста явно существует то если  процесс считывания еще продолжается либо отложен
            if ((loader != null) && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        // The expander is cancelled only while it is running or pending.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String actionType = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(actionType)) {

                // Status is persisted before any work, so readStatus reports LOADING while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);

                String file = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME");

                // Used only when the extra is absent: 24 × 60 × 60 × 1000 = 86,400,000 ms, one
                // day.
                final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
                /// допустимый срок жизни загруженного плейлиста, если он превышен плейлист не загружается
                long maxAgeMillisecs = intent.getLongExtra(
                        "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DEFAULT_MAX_AGE_MILLISECS
                );

                // A missing or empty file name fails at once with ERROR_LOADING; for null, the
                // error broadcast carries no FILENAME.
                if (file == null || "".equals(file)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(file, null);
                    return;
                }
                ///загружаем
                Playlist playlist = loadPlaylist(file, maxAgeMillisecs);
                ///если загрузка была отменена
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                    // Cancellation wins over any result: the CANCEL flag, or the loader's or
                    // expander's cancel state, turns even a loaded playlist into
                    // CANCELLED_LOADING, and currentPlaylist stays unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(file, null);
                    return;
                }

                if (playlist == null) {
                    //рассылаем не удачное оповещение и выходим
                    Intent broadcastIntent = new Intent();
                    // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                //загруженный плейлист становится текущим, рассылаем удачное оповещение
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist becomes current only after a load that succeeded and was not
                // cancelled.
                currentPlaylist = playlist;

                broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME", file);
                broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);

                broadcastManager.sendBroadcast(broadcastIntent);

            } else if ((getActionPrefix() + "action.EXPAND").equals(actionType)) {
                // EXPAND reads the current playlist set by an earlier LOAD or EXPAND.
                setStatus(PlaylistStatus.EXPANDING);
                ///текущий плейлист
                Playlist playlist = currentPlaylist;
                // Without a current playlist there is nothing to expand, so the error broadcast
                // has neither file nor id.
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    ///заносим локальные переменные параметров плейлиста
                    final String BLANK_STRING = "";

                    final int DEFAULT_FILES_RES_ID = 0;
                    final int DEFAULT_TITLES_RES_ID = 0;
                    final int DEFAULT_DESCRIPTIONS_RES_ID = 0;
                    final int DEFAULT_TRACK_TYPES_RES_ID = 0;

                    // All four array IDs default to 0, so callers must supply each one for
                    // getStringArray to find an array.
                    final int filesResId = intent.getIntExtra(
                            "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILES_RES_ID",
                            DEFAULT_FILES_RES_ID
                    );
                    final int titlesResId = intent.getIntExtra(
                            "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.TITLES_RES_ID",
                            DEFAULT_TITLES_RES_ID
                    );
                    final int descriptionsResId = intent.getIntExtra(
                            "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            DEFAULT_DESCRIPTIONS_RES_ID
                    );
                    final int trackTypesResId = intent.getIntExtra(
                            "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            DEFAULT_TRACK_TYPES_RES_ID
                    );
                    // A null path passes the blank test, since "".equals(null) is false, so the
                    // save flag then rests on the extra alone and savePlaylist later reports
                    // ERROR_SAVING.
                    final String filePath = intent.getStringExtra(
                            "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME"
                    );
                    ///признак сохранения расширенного плейлиста
                    boolean saveAfterExpanding =
                            ((!BLANK_STRING.equals(filePath)) &&
                                    (intent.getBooleanExtra(
                                            "com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false
                                    ))
                            );
                    /// если пришло сигнал об остановке расширения плейлиста прерываем
                    if (cancelled) {

                        // A CANCEL that arrived before the expander was built stops here, and
                        // currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;

                    } else if (playlist != null) {

                        Resources resources = this.getResources();

                        if (resources != null) {
                            // The new expander is stored in the field so that CANCEL and onDestroy
                            // can reach it while addTracks runs.
                            this.expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title
                            );


                            if (this.expander != null) {

                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;

                                // The four arrays go to addTracks as parallel lists, one entry per
                                // track.
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);

                                trackTypes = resources.getStringArray(trackTypesResId);

                                //загружаем текущие параметры плейлиста
                                expander.author = playlist.author;
                                expander.source = playlist.source;

                                expander.description = playlist.description;
                                expander.comment = playlist.comment;

                                // build() yields the expanded playlist; a null result is reported
                                // below as ERROR_EXPANDING.
                                playlist=this.expander
                                        .addTracks(files, titles,descriptions,trackTypes).build();


                            } else {

                                playlist = null;
                            }
                        } else {

                            playlist = null;
                        }

                    } else {

                        playlist = null;
                    }

                    //если расширение плейлиста прервано то рассылаем сигнал и выходим
                    if ( this.expander != null && this.expander.isCancelled()) {

                        // This checks the expander's own cancel flag, which CANCEL or onDestroy
                        // may have set while addTracks was running.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Uses the id captured before expansion, since playlist has been replaced
                        // by then.
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told of the expanded playlist before currentPlaylist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        //расширенный плейлист становится текущим, рассылаем удачное оповещение
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        //если этот признак включён сохраняем расширенный плейлист
                        if (saveAfterExpanding) {
                            // Saving runs after the EXPANDED broadcast, so receivers first get
                            // PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an ERROR carrying
                            // ERROR_SAVING.
                            savePlaylist(playlist, filePath);
                        }

                    } else {
                        //рассылаем сообщение о том что произошла ошибка добавления файлов в плейлист
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                }
            } else if ((getActionPrefix() + "action.SAVE").equals(actionType)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist or a
                // missing path ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                //получаем обьект
                Playlist playlist = currentPlaylist;
                /// получаем имя файла
                String filePath = intent.getStringExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME");
                /// вызываем метод передаём ему объект и имя файла
                savePlaylist(playlist, filePath);
            }
        }
    }

    ///загрузка плейлиста, принимает имя файла и максимальное время жизни
    private Playlist loadPlaylist(final String file, final long maxAgeMillisecs) {

        // Returns null on cancel, failure, staleness, a missing file or an IOException, with
        // status set for each case except cancel.
        Playlist result = null;
        //обьект типа для взаимодействия с файлами плейлистов
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                // The time is taken before reading, so elapsed runs from the file's timestamp to
                // the start of this load.
                long currentTimeMillisecs = System.currentTimeMillis();

                loader.read(this, file);

                // A cancelled read returns null without changing the status, leaving the caller's
                // cancel check to set CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    ///если прочтение файла плейлиста было прервано или не удалось
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                long elapsed =
                        currentTimeMillisecs - loader.timestamp;

                // With the default 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE; a
                // timestamp later than now gives a negative elapsed and is STALE too; a max age of
                // 0 or less skips this test.
                if ((maxAgeMillisecs > 0) &&
                        (elapsed < 0 || elapsed > maxAgeMillisecs)) {


                    setStatus(PlaylistStatus.STALE);

                    return result;
                }
                //преобразуем считанное во временный буфер в оконечный
                result = loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the loaded playlist before the caller makes it current.
                AudioService.onPlaylistLoaded(result);


            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {

                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes through a PlaylistLoader built around the playlist, replacing the loader field so
     * that onDestroy and CANCEL see the writer instead of the last reader.
     */
    private void savePlaylist(final Playlist playlist, final String file) {


        if (playlist == null || file == null || "".equals(file)) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(file, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        ///обьект для записи в файл
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {

            // Any IOException from write ends in ERROR_SAVING and an ERROR broadcast that carries
            // the file name.
            loader.write(this, file);


            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME", file);

            broadcastManager.sendBroadcast(broadcastIntent);

        } catch (IOException ioe) {

            ioe.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(file, null);

        }

    }

    /**
     * Updates the field first, then the same preferences file that readStatus uses; commit writes
     * synchronously, so a readStatus call after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                "com.nordeto.jackkicmmusicofalbum.Audio472459.PlaylistManager",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

           if (editor != null) {

               editor.putString("STATUS", newStatus.name());

               editor.commit();
            }
        }
    }

    /**
     * Sends broadcast.ERROR with the current status field, so callers set the status first;
     * FILENAME and PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(String file, String id) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.STATUS", status.name());

        if (file != null) {

            broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.FILENAME", file);
        }

        if (id != null) {

            broadcastIntent.putExtra("com.nordeto.jackkicmmusicofalbum.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

}

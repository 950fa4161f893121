package com.nordeto.jackkicmmusicofalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at a path in the background and tells its callback, on the main thread,
 * whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}

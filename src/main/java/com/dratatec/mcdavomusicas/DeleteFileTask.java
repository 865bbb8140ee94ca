/*
 * Deletes each given path on a background thread and passes the combined result to the callback on
 * the main thread; the result is true only if every delete succeeded.
 */
package com.dratatec.mcdavomusicas;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultCallback {
        void onResult(boolean executed);
    }

    private final DeleteResultCallback callback;

    public DeleteFileTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= goes on after a failure, so every path is still tried; with no paths the
            // result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null)
            callback.onResult(deleted);
    }
}

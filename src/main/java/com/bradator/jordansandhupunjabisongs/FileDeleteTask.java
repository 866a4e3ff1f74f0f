package com.bradator.jordansandhupunjabisongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and reports on the main thread whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onFileDeleted(success);
        }
    }
}

package com.mivorio.dev800077.app920601;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread; the listener hears whether it is gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    public interface ResultListener {
        void onCheckResult(boolean deleted);
    }

    private final ResultListener listener;

    public FileCheckTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onCheckResult(deleted);
    }
}

package com.meldetec.gerakansenamkegel;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread whether it worked.
 */
public class AudioDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public AudioDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. File.delete() gives false for a missing file or a
        // non-empty folder.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}

/*
 * Deletes the given paths on a background thread and hands one overall result to an optional
 * callback on the main thread.
 */
package com.dordalio.songs.ikhits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background; the callback learns whether every one is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted. A failed delete makes the result
            // false, but the loop still tries the remaining paths, so for ["a", "b"] with only "a"
            // undeletable, "b" is still removed and false is reported.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // The callback is optional; with null the result is dropped.
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}

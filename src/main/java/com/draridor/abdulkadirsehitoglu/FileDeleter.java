package com.draridor.abdulkadirsehitoglu;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a background thread and reports on the UI thread whether all of
 * them were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onFileDeleted(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleter(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (this.callback != null) {
            this.callback.onFileDeleted(deleted);
        }
    }
}

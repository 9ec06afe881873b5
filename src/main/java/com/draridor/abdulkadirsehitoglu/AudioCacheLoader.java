/*
 * The IntentService handles each intent in turn on its worker thread, so the file is read off the
 * main thread; AudioCacheUpdater also calls load directly to read a cache file whose map is not
 * registered.
 */
package com.draridor.abdulkadirsehitoglu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new AudioCacheMap, registers it with AudioCacheService
 * under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME");
        String result = "LOADED";
        try {
            // registerCacheMap is reached only when load returns, so a missing or unreadable file
            // never replaces a registered map.
            AudioCacheService.registerCacheMap(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.draridor.abdulkadirsehitoglu.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.draridor.abdulkadirsehitoglu.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** Reads the private file filename into a new map without callbacks. */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        // The map is capped at the default size with no eviction callback, so a file holding more
        // entries evicts the eldest during readFrom and deletes their non-persistent files
        // unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }
}

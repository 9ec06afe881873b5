package com.draridor.abdulkadirsehitoglu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY as downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else read from
 * the file), saves that file and broadcasts SAVED or ERROR with the received extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.draridor.abdulkadirsehitoglu.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.PATH"));
            map.setPersistent(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.draridor.abdulkadirsehitoglu.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

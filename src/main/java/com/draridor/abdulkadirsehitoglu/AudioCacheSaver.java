package com.draridor.abdulkadirsehitoglu;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the private file of that name and
 * broadcasts SAVED, ERROR, or CANCELLED when no map is registered. It is started as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_download_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        }
        else {
            try {
                save(this, filename, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent("com.draridor.abdulkadirsehitoglu.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draridor.abdulkadirsehitoglu.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** Writes map to the private file filename. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    /** The notification the cache services show while in the foreground, on channel "audio_cache". */
    static Notification notification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }
}

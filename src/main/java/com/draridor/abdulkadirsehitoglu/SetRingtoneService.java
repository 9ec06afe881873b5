package com.draridor.abdulkadirsehitoglu;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IntentService that copies a track's audio (the downloaded file, the bundled asset or the local
 * file) to the shared folder for a sound type, makes it the default ringtone, notification or
 * alarm sound, and broadcasts RINGTONE_SET, or ERROR when there is no audio to copy or it fails.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.draridor.abdulkadirsehitoglu.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            InputStream in = openAudio(item, folder);
            if (in != null) {
                String name = Uri.parse(item.uri).getLastPathSegment();
                String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(name)));
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Since Android 10 an app cannot write the shared folders directly, and an
                    // insert naming the file (_data) throws for apps targeting Android 14: the media
                    // store places the entry under the folder and the audio goes through its uri.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    copy(in, getContentResolver().openOutputStream(uri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        uri = Uri.fromFile(file);
                    }
                }
                // Needs the WRITE_SETTINGS grant; without it this throws SecurityException.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Opens the downloaded copy, else the asset, else the local file; null for a remote item not downloaded. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException
    {
        AudioCacheMap map = AudioCacheService.getCacheMap(AudioService.CACHE_FILE_NAME);
        if (map != null && map.isStored(item.uri)) {
            return new FileInputStream(map.getFilePath(item.uri));
        }
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        return null;
    }

    /** Copies the stream into out, closing both. */
    private void copy(InputStream in, OutputStream out) throws IOException
    {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}

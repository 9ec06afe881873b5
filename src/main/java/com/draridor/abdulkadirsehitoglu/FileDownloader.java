package com.draridor.abdulkadirsehitoglu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. The data goes to a ".part"
 * file that is renamed to TO_PATH only when complete. The CANCEL action for a FROM_URI stops its
 * running or queued download.
 */
public class FileDownloader extends IntentService
{
    private static final String CANCEL = "com.draridor.abdulkadirsehitoglu.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.draridor.abdulkadirsehitoglu.extra.";

    /** URIs whose download is to stop. A download removes its URI when it sees it. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Marked here, on the main thread, because the worker thread is busy with the download.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            this.cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // Any download this cancel was for has come before it in the queue, so a mark still
            // left found no download and is dropped.
            this.cancelled.remove(uri);
            return;
        }
        File part = new File(intent.getStringExtra(EXTRA + "TO_PATH") + ".part");
        String result = "CANCELLED";
        String error = null;
        if (!this.cancelled.remove(uri)) {
            send(reply("DOWNLOADING", intent));
            try {
                if (download(intent, uri, part)) {
                    if (!part.renameTo(new File(intent.getStringExtra(EXTRA + "TO_PATH")))) {
                        throw new IOException("Cannot rename " + part);
                    }
                    result = "DOWNLOADED";
                }
            } catch (IOException e) {
                result = "ERROR";
                error = e.toString();
            }
        }
        part.delete();
        send(reply(result, intent).putExtra(EXTRA + "ERROR_MESSAGE", error));
    }

    /** Copies the response to part. Returns false when cancelled. */
    private boolean download(Intent intent, String uri, File part) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (this.cancelled.remove(uri)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress broadcasts a second, each updating the notification.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        send(reply("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private Intent reply(String result, Intent request)
    {
        Intent broadcastIntent = new Intent("com.draridor.abdulkadirsehitoglu.FileDownloader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcastIntent.putExtras(request);
    }

    private void send(Intent broadcastIntent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}

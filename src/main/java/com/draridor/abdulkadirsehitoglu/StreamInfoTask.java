package com.draridor.abdulkadirsehitoglu;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the tasks that retrieve a StreamInfo in the background and hand it to a
 * StreamInfoCallback. A cancelled task does not call back.
 */
public abstract class StreamInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo>
{
    private final StreamInfoCallback callback;

    protected StreamInfoTask(StreamInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamInfo info)
    {
        callback.onStreamInfo(info);
    }

    /** Reads the title ("" when missing) and the bitrate in kbit/s from a retriever whose source is set. */
    protected static StreamInfo readMetadata(MediaMetadataRetriever retriever)
    {
        StreamInfo info = new StreamInfo();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.streamTitle = title != null ? title : "";
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitrate != null) {
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }

    protected static void release(MediaMetadataRetriever retriever)
    {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

package com.draridor.abdulkadirsehitoglu;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title and bitrate of a file or URL with MediaMetadataRetriever. Any failure gives
 * StreamInfo.empty().
 */
public class UrlMetadataTask extends StreamInfoTask<String>
{
    public UrlMetadataTask(StreamInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            release(retriever);
        }
    }
}

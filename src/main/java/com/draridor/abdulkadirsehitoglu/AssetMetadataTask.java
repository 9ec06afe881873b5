/*
 * Runs on the background thread of a StreamInfoTask; the retriever reads only the byte range the
 * descriptor covers, since a bundled asset sits inside a larger file.
 */
package com.draridor.abdulkadirsehitoglu;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title and bitrate of a bundled asset with MediaMetadataRetriever, then closes the
 * descriptor. Any failure gives StreamInfo.empty().
 */
public class AssetMetadataTask extends StreamInfoTask<AssetFileDescriptor>
{
    public AssetMetadataTask(StreamInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors)
    {
        // Only the first descriptor is used; any others passed are ignored and not closed.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            return StreamInfo.empty();
        } finally {
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

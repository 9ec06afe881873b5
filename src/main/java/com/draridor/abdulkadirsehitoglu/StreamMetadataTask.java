package com.draridor.abdulkadirsehitoglu;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its SHOUTcast (v1) server page /7.html, whose body is the
 * line "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * A failed fetch or a malformed line gives StreamInfo.empty().
 */
public class StreamMetadataTask extends StreamInfoTask<String>
{
    public StreamMetadataTask(StreamInfoCallback callback)
    {
        super(callback);
    }

    @Override
    protected StreamInfo doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers answer a non-browser agent with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            InputStream in = connection.getInputStream();
            String html = Playlist.readAll(in);
            in.close();
            return parse(html);
        } catch (IOException e) {
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Parses the 7.html body; the song title is everything after the sixth comma. */
    static StreamInfo parse(String html)
    {
        String[] parts = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(parts[0]);
            info.status = Integer.parseInt(parts[1]);
            info.peakListeners = Integer.parseInt(parts[2]);
            info.maxListeners = Integer.parseInt(parts[3]);
            info.uniqueListeners = Integer.parseInt(parts[4]);
            info.bitrate = Integer.parseInt(parts[5]);
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        }
        info.streamTitle = parts[6];
        return info;
    }
}

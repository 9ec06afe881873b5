package com.draridor.abdulkadirsehitoglu;

/**
 * Information about a track or stream: the SHOUTcast server figures of a live stream, or the
 * title and bitrate a MediaMetadataRetriever reads from a file.
 */
public class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo();

    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    public String streamTitle = "";

    /** The one shared instance meaning no information; callers compare it by reference. */
    public static StreamInfo empty()
    {
        return EMPTY;
    }

    public String getStreamTitle()
    {
        return streamTitle;
    }
}

package com.draridor.abdulkadirsehitoglu;

/**
 * Receives the result of a StreamInfoTask on the main thread.
 */
public interface StreamInfoCallback
{
    void onStreamInfo(StreamInfo info);
}

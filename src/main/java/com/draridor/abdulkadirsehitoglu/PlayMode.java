package com.draridor.abdulkadirsehitoglu;

/**
 * How an episode is played by default: streamed from its URL, or downloaded first. The names are
 * the values stored under the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode
{
    STREAM,
    DOWNLOAD
}

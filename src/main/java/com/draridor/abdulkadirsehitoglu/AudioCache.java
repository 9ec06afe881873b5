package com.draridor.abdulkadirsehitoglu;

/**
 * Read access to the cache state of audio items, keyed by their URI.
 */
public interface AudioCache
{
    /** The saved playback position of the item, 0 when none is saved. */
    int getProgress(String key);

    /** The cache state of the item, NONE when the cache does not hold it. */
    CacheItem.CacheState getStatus(String key);
}

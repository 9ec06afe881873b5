package com.draridor.abdulkadirsehitoglu;

/**
 * Told by an AudioCacheMap after an entry changed.
 */
public interface AudioCacheListener
{
    void onStatusChanged(String key, CacheItem.CacheState state);
}

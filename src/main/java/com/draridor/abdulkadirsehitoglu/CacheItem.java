package com.draridor.abdulkadirsehitoglu;

/**
 * One entry of an AudioCacheMap: the state of an audio item, the path of its downloaded file,
 * whether that file is kept (cached, i.e. persistent) and the saved playback position.
 */
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();

    /** True when the file is persistent: it is kept even when the entry is evicted. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** The full path of the file, or "" when there is none. */
    public String fileName = "";
    public int progress;

    /** A shared item standing for a missing entry. It must not be changed. */
    public static CacheItem empty()
    {
        return EMPTY;
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.cached = this.cached;
        item.state = this.state;
        item.fileName = this.fileName;
        item.progress = this.progress;
        return item;
    }
}

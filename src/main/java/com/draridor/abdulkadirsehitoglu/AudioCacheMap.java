package com.draridor.abdulkadirsehitoglu;

import android.net.Uri;
import android.os.Environment;

import com.draridor.abdulkadirsehitoglu.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of audio items keyed by URI, kept in least recently used order and limited
 * to a maximum size. Downloaded files live in one folder on external storage. The methods are
 * synchronized because the map is used from the UI thread and from background tasks; the
 * listener is told after any change to an entry, outside the lock.
 */
public class AudioCacheMap
{
    /** Told when an entry past the size was evicted and its non-persistent file deleted. */
    public interface EvictionCallback
    {
        void onEviction(String key, String filename, boolean success);
    }

    /** A map standing for no map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheListener listener;
    public EvictionCallback evictionCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, EvictionCallback evictionCallback)
    {
        this.evictionCallback = evictionCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= maxSize) {
                    return false;
                }
                String path = eldest.getValue().fileName;
                if (!eldest.getValue().cached && path.length() > 0 && new File(path).exists()) {
                    boolean success = new File(path).delete();
                    EvictionCallback callback = AudioCacheMap.this.evictionCallback;
                    if (callback != null) {
                        callback.onEviction(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    public synchronized int getProgress(String key)
    {
        return getItem(key).progress;
    }

    public synchronized CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    /** The entry for key, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key)
    {
        return this.items.containsKey(key);
    }

    /** True when a file is stored for key: it is DOWNLOADED, or persistent, and has a file name. */
    public synchronized boolean isStored(String key)
    {
        return stored(getItem(key));
    }

    /**
     * The file path stored for key. A key with no entry that is itself a stored path stands for
     * that file, so a CacheItem's fileName can be passed too. Otherwise "".
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = this.items.get(key);
        if (item == null) {
            return getCacheKey(key).length() > 0 ? key : "";
        }
        return item.fileName;
    }

    /** The key whose stored file has the given path, or "". */
    public synchronized String getCacheKey(String path)
    {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            if (entry.getValue().fileName.length() > 0 && entry.getValue().fileName.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public String getCacheDirectory()
    {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.draridor.abdulkadirsehitoglu/cache/audio";
    }

    /**
     * A path in the cache folder for the given URI: its last path segment with a hash of the
     * whole URI before the extension, e.g. episode1_1a2b3c4d.wav.
     */
    public String createFilePath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        int dot = name.lastIndexOf('.');
        String base = dot >= 0 ? name.substring(0, dot) : name;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return getCacheDirectory() + "/" + base + "_" + String.format("%08x", uri.hashCode()) + extension;
    }

    public void setProgress(String key, int progress)
    {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.progress != progress;
            item.progress = progress;
        }
        notifyIf(changed, key);
    }

    public void setStatus(String key, CacheState state)
    {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        notifyIf(changed, key);
    }

    public void setProgressAndStatus(String key, int progress, CacheState state)
    {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.progress != progress || item.state != state;
            item.progress = progress;
            item.state = state;
        }
        notifyIf(changed, key);
    }

    public void setFilePath(String key, String path)
    {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = !item.fileName.equals(path);
            item.fileName = path;
        }
        notifyIf(changed, key);
    }

    /** Sets if the file of key is persistent, which is the item's cached flag. */
    public void setPersistent(String key, boolean value)
    {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.cached != value;
            item.cached = value;
        }
        notifyIf(changed, key);
    }

    /**
     * Copies in the entries of other. An entry of other replaces ours when we have none for its
     * key, or when it carries more: a stored file beats no stored file, and any state or
     * progress beats a bare NONE entry. Copied entries are not reported to the listener.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem ours = this.items.get(entry.getKey());
                if (ours == null || weight(entry.getValue()) > weight(ours)) {
                    this.items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the entries, least recently used first. */
    public synchronized void writeTo(DataOutputStream out) throws IOException
    {
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
    }

    /** Adds the entries written by writeTo. */
    public synchronized void readFrom(DataInputStream in) throws IOException
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.cached = in.readBoolean();
            item.state = CacheState.valueOf(in.readUTF());
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            this.items.put(key, item);
        }
    }

    private static boolean stored(CacheItem item)
    {
        return (item.state == CacheState.DOWNLOADED || item.cached) && item.fileName.length() > 0;
    }

    private static int weight(CacheItem item)
    {
        if (stored(item)) {
            return 2;
        }
        return item.state != CacheState.NONE || item.progress > 0 ? 1 : 0;
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    private void notifyIf(boolean changed, String key)
    {
        AudioCacheListener listener = this.listener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, getStatus(key));
        }
    }
}

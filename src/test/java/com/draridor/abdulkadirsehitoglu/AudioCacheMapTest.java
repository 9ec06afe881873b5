/*
 * Builds AudioCacheMap objects directly, with no services running. One test merges an older map
 * into a current one and checks which entry survives for each key. The other overfills a map of
 * size two and checks which entries and files go, and what the eviction callback receives.
 */
package com.draridor.abdulkadirsehitoglu;

import android.content.Context;

import com.draridor.abdulkadirsehitoglu.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the cache map under AudioCacheService: the merge of an older map and eviction
 * past its size.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mergeKeepsTheEntryCarryingMore()
    {
        // Key a has a persistent stored file only in the old map, b has its file and DOWNLOADED
        // state only in the current map, and c has a STOPPED state in the old map but only a zero
        // progress in the current one.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setFilePath("a", "/cache/a.wav");
        old.setPersistent("a", true);
        old.setStatus("b", CacheState.ERROR);
        old.setStatus("c", CacheState.STOPPED);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setStatus("a", CacheState.CANCELLED);
        current.setFilePath("b", "/cache/b.wav");
        current.setStatus("b", CacheState.DOWNLOADED);
        current.setProgress("c", 0);
        // The merge runs on the current map, so each of a, b and c is settled between its two
        // entries.
        current.mergeFrom(old);
        // A stored file beats none, and any state beats a bare entry.
        assertTrue(current.isStored("a") && current.isStored("b"));
        assertEquals(CacheState.STOPPED, current.getStatus("c"));
    }

    @Test
    public void entriesPastTheSizeAreEvictedWithTheirUnkeptFiles() throws Exception
    {
        List<String> evicted = new ArrayList<>();
        // The callback records the key and success flag of each eviction that reaches it, so the
        // last assertion shows which evictions were reported.
        AudioCacheMap map = new AudioCacheMap(2, (key, filename, success) -> evicted.add(key + " " + success));
        File kept = new File(context.getCacheDir(), "kept.wav");
        File dropped = new File(context.getCacheDir(), "dropped.wav");
        assertTrue(kept.createNewFile() && dropped.createNewFile());
        map.setFilePath("kept", kept.getPath());
        map.setPersistent("kept", true);
        map.setFilePath("dropped", dropped.getPath());
        // Reading kept is what the next step relies on: with both slots full, adding third is
        // expected to evict dropped, the entry not read since it was added.
        map.getItem("kept");
        map.setStatus("third", CacheState.QUEUED);
        assertFalse(map.isCached("dropped"));
        assertFalse(dropped.exists());
        // A fourth entry then evicts kept, yet its persistent file stays on disk and no callback
        // is recorded for it.
        map.setStatus("fourth", CacheState.QUEUED);
        assertFalse(map.isCached("kept"));
        assertTrue(kept.exists());
        assertEquals(Arrays.asList("dropped true"), evicted);
    }
}

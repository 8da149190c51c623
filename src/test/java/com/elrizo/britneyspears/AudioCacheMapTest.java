/*
 * Tests AudioCacheMap under Robolectric. One test covers eviction at capacity, where the evicted
 * file is deleted and both the eviction callback and the status listener are informed. The other
 * checks that merging never overwrites entries already present.
 */
package com.elrizo.britneyspears;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void evictsTheLeastRecentlyUsedAtCapacityAndDeletesItsFile() throws Exception {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, filePath, success) -> told.add(key + " " + filePath + " " + success));
        map.statusListener = (key, state) -> told.add(key + " " + state);
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track" + i);
            assertTrue(files[i].createNewFile());
        }
        map.setFilePath("a", files[0].getPath());
        map.setFilePath("b", files[1].getPath());
        // Touching a makes b the least recently used, so adding c to the two-entry map evicts b.
        map.getItem("a");
        map.setFilePath("c", files[2].getPath());

        // The eviction result arrives through the main looper once the file is gone, so the looper
        // is idled for up to 5 s until something is told.
        for (int i = 0; (i < 500) && told.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("b " + files[1].getPath() + " true", told.get(0));
        assertFalse(files[1].exists());
        assertFalse(map.isTracked("b"));
        assertTrue(map.isTracked("a") && map.isTracked("c") && files[0].exists());

        map.setState("a", CacheItem.CacheState.QUEUED);
        // The eviction note is entry 0, so the listener's note of the QUEUED change is entry 1.
        assertEquals("a QUEUED", told.get(1));
    }

    @Test
    public void mergeTakesOnlyTheEntriesItLacks() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setState("a", CacheItem.CacheState.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("a", CacheItem.CacheState.ERROR);
        other.setState("b", CacheItem.CacheState.QUEUED);

        // a keeps its own DOWNLOADED over other's ERROR; b, absent here, is copied over.
        map.merge(other);
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState("a"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("b"));
    }
}

/*
 * Holds one track's cache entry as plain public fields: its download state, whether it is cached,
 * its file path and its progress. AudioCacheMap reads and writes these fields directly.
 */
package com.elrizo.britneyspears;

/**
 * A track's entry in the audio cache. AudioCacheMap changes it under its own lock.
 */
public class CacheItem {
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.READY;
    public boolean cached;
    public String filePath = "";
    public int progress;

    /**
     * A new entry: ready, with nothing cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

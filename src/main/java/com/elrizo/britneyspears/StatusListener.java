/*
 * Callback taking the changed entry's key and its new CacheState.
 */
package com.elrizo.britneyspears;

/**
 * Told of each state change of an AudioCacheMap entry.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}

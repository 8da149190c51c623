/*
 * Operations a bound client calls on the audio cache, each keyed by a track's URL string. The
 * activity gets an implementation from its service binding and calls switchFile with its cache
 * file name once connected. It then queries isCached, getItem and getFilePath to draw its rows,
 * and each row's control calls downloadFile, cancelDownload or deleteCachedFile.
 */
package com.elrizo.britneyspears;

import android.app.PendingIntent;

/**
 * What a bound client asks of the audio cache (AudioCacheService). Keys are the tracks' URLs.
 */
public interface AudioCacheApi {
    void setItemProgress(String fromURI, int percentageDone);

    void setItemProgressState(String fromURI, int percentageDone, CacheItem.CacheState state);

    void setItemState(String fromURI, CacheItem.CacheState state);

    void setItemComplete(String fromURI, boolean isComplete);

    boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    boolean downloadFile(String fromURI);

    void cancelDownload(String fromURI);

    boolean deleteCachedFile(String fromURI);

    CacheItem getItem(String fromURI);

    boolean isTracked(String fromURI);

    boolean isCached(String fromURI);

    String getFilePath(String fromURI);

    String getFileName(String fromURI);

    void switchFile(String cacheName);

    void scheduleMerge(String cacheName);
}

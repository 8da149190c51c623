/*
 * Marks one track as downloaded in a named cache file on the worker thread and saves that file,
 * reporting the result with the request's extras. It edits the map registered under that name when
 * there is one, otherwise the file's contents, otherwise a fresh map.
 */
package com.elrizo.britneyspears;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (a
 * download that finished after AudioCacheService switched to another cache) and answers SAVED or
 * ERROR with the extras it got (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends ForegroundIntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.elrizo.britneyspears.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions get no broadcast at all.
            return;
        }
        String filename = intent.getStringExtra("com.elrizo.britneyspears.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.elrizo.britneyspears.extra.KEY");
        // ERROR remains when loading or saving throws, and an unreadable file is then left as it
        // was.
        String result = "ERROR";
        try {
            // a cache still registered under the name is updated too, so a later save keeps the entry
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, the update starts from an empty map of the default size.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.elrizo.britneyspears.extra.PATH"));
            map.setCached(key, true);
            // The state is set last, so a registered map's listener sees it after the path and the
            // cached flag are in place.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.elrizo.britneyspears.AudioCacheUpdater.broadcast." + result).putExtras(intent));
    }
}

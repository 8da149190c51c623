/*
 * Saves one registered cache map to the app file of the same name on the worker thread. It then
 * reports SAVED or ERROR as a local broadcast carrying the request's extras.
 */
package com.elrizo.britneyspears;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME (AudioCacheService.getCache) to its file and answers
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends ForegroundIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elrizo.britneyspears.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        try {
            // If no map is registered under the name, the result stays ERROR and nothing is
            // written; save holds the map's lock while it writes.
            if (map != null) {
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.elrizo.britneyspears.AudioCacheSaver.broadcast." + result).putExtras(intent));
    }
}

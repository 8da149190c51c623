/*
 * Loads one cache file on the IntentService worker thread and hands the map to
 * AudioCacheService.registerCache. It reports the result as a local broadcast whose action ends
 * with the result word.
 */
package com.elrizo.britneyspears;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService and answers LOADED,
 * FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elrizo.britneyspears.extra.FILENAME");
        // ERROR stays for any IOException other than a missing file, including a file that load
        // finds unreadable; nothing is registered in that case.
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent("com.elrizo.britneyspears.AudioCacheLoader.broadcast." + result).putExtras(intent));
    }
}

/*
 * Moves each started IntentService into the foreground before its request is queued. Every request
 * reuses one notification id, so repeated requests update a single notification instead of adding
 * new ones.
 */
package com.elrizo.britneyspears;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * An IntentService that AudioCacheService starts with startForegroundService: it calls
 * startForeground for each request, as Android requires, and leaves the foreground when it stops.
 */
abstract class ForegroundIntentService extends IntentService {
    /**
     * startForeground rejects id 0, so a nonzero constant is used.
     */
    private static final int NOTIFICATION_ID = 1;

    ForegroundIntentService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // on the channel AudioCacheService makes in onCreate
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
            .setContentTitle(getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build());
        return super.onStartCommand(intent, flags, startId);
    }
}

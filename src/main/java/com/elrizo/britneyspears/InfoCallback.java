/*
 * Single-method callback through which tag reading delivers its result.
 */
package com.elrizo.britneyspears;

/**
 * Receives a track's tags; null when the track has none.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}

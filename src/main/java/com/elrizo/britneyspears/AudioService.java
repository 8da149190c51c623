/*
 * Holds the most recent playlist handed over, in a volatile field so that any thread sees the
 * latest write.
 */
package com.elrizo.britneyspears;

/**
 * Keeps the last playlist the playlist service hands it, loaded or expanded.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

/*
 * Immutable pair of a reachability flag and the checked source, built by TrackLookup.check for
 * every outcome.
 */
package com.elrizo.britneyspears;

/**
 * The outcome of a TrackLookup: whether the track's audio could be reached, and from where.
 */
final class ItemResult {
    final boolean success;
    /** The file path or URL that was checked. */
    final String source;

    ItemResult(boolean success, String source) {
        this.success = success;
        this.source = source;
    }
}

/*
 * Names the load, expand and save phases and each phase's outcomes, with UNKNOWN as a separate
 * first value.
 */
package com.elrizo.britneyspears;

/**
 * The states of the playlist service, stored by name so the static status checks can read them.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

/*
 * Names the running state and the outcomes of each of a manager's three jobs (loading, expanding
 * and saving), plus UNKNOWN.
 */
package com.draratro.djnofinasiaremix.offline;

/**
 * What a PlaylistManager is doing, or how its last job ended. The managers keep it by name in
 * their preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

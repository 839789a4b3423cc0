package com.meldetec.gerakansenamkegel;

/**
 * The states of Audio160836_PlaylistManager; stored by name() in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Values are stored by name, so renaming or removing a constant breaks reading what was stored
     * under the old name.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}

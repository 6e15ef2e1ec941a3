/*
 * Lists the states that a playlist manager's loading, expanding and saving jobs report.
 */
package com.mivorio.dev746621.app851884;

/**
 * The state of a playlist manager's last job, as getStatus reports it and the broadcasts carry it.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, CANCELLED_LOADING, ERROR_LOADING, STALE, FRESH, NOT_FOUND,
    EXPANDING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

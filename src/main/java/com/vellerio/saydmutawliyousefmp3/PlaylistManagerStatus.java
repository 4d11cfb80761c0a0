/*
 * Names each state a playlist manager records. Loading, expanding and saving each have
 * in-progress, result, error and cancelled values, and UNKNOWN stands for no record.
 */
package com.vellerio.saydmutawliyousefmp3;

/**
 * The playlist managers' status. The names are persisted, broadcast and read back with valueOf,
 * so they must not change.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}

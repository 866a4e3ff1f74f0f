/*
 * States for the three playlist jobs (loading, expanding and saving), each with an in-progress
 * value followed by its outcomes such as error or cancelled.
 */
package com.bradator.jordansandhupunjabisongs;

/**
 * Where a playlist manager is with its playlist. The managers persist it by name, so renaming a
 * constant makes a stored value unreadable.
 */
public enum PlaylistStatus {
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

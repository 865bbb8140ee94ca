/*
 * Status values are stored by their constant names, so renaming a constant stops it matching a
 * value saved earlier.
 */
package com.dratatec.mcdavomusicas;

/**
 * The playlist managers' status, kept by name in shared preferences.
 */
public enum PlaylistManagerStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}

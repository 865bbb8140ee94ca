/*
 * Holds one cache entry's public, mutable fields, plus a single shared instance that is handed out
 * for every unknown URI, so a write to that instance would change the answer for all callers.
 */
package com.dratatec.mcdavomusicas;

/**
 * What the cache knows of one URI: its state, whether a downloaded copy exists and where, and
 * the stored play position in milliseconds.
 */
public class CacheItem {
    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheItemState state = CacheItemState.READY;
    public boolean downloaded;
    public String path = "";
    public int progress;

    /**
     * The shared answer for a URI the cache doesn't hold. Callers must not change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}

/*
 * Base AsyncTask for the track info lookups, with a shared helper that copies artist, album and
 * year out of a MediaMetadataRetriever.
 */
package com.dratatec.mcdavomusicas;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the screens' track info lookups, which they hold while the info dialog waits and
 * cancel when it goes.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /**
     * Artist, album and year from a retriever whose source is set, or null when it has none.
     */
    static TrackResult readMetadata(MediaMetadataRetriever retriever) {
        TrackResult result = new TrackResult();
        result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null only when all three are missing. When any one is present, the missing ones stay
        // null in the result.
        return result.artist == null && result.album == null && result.year == null ? null : result;
    }
}

/*
 * StreamMetadataTask calls onResult from onPostExecute with its TrackResult, or with null.
 */
package com.dratatec.mcdavomusicas;

/**
 * Told on the main thread of a file metadata lookup's result, null when nothing could be read.
 */
public interface ResultListener {
    void onResult(TrackResult trackResult);
}

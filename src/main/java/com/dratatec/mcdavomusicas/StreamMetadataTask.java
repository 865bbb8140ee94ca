/*
 * Opens the URI with MediaMetadataRetriever on a worker thread and reads artist, album and year
 * through TrackInfoTask.readMetadata. It hands the TrackResult, or null, to the listener on the
 * main thread.
 */
package com.dratatec.mcdavomusicas;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a file at a URI, for the ResultListener.
 */
public class StreamMetadataTask extends TrackInfoTask<String, TrackResult> {
    private final ResultListener listener;

    public StreamMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one for network URIs. A source that can't be
            // opened throws a RuntimeException, and that ends as null, just as a file with no tags
            // does.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException ex) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                // Nothing more to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        listener.onResult(result);
    }
}

/*
 * Feeds one open asset descriptor to MediaMetadataRetriever in doInBackground and hands the
 * readMetadata result, or null when a RuntimeException is thrown, to the listener from
 * onPostExecute.
 */
package com.dratatec.mcdavomusicas;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's metadata, for the ResultListener.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackResult> {
    private final ResultListener listener;

    public AssetMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its start offset and length select the asset's
            // bytes within the packed file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readMetadata(retriever);
        } catch (RuntimeException ex) {
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, including the
            // null return, and a failure there is swallowed so it cannot replace the result.
            try {
                retriever.release();
                files[0].close();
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

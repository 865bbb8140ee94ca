/*
 * Declares, per track URI, the reads and writes of one cache record: state, progress, downloaded
 * flag and path. It also declares the starting, cancelling and deleting of downloads, and the
 * choosing or merging of the cache file behind the records. StatusListener gets the URI as its key
 * argument.
 */
package com.dratatec.mcdavomusicas;

import android.app.PendingIntent;

/**
 * What the screens ask of the download cache through the bound AudioCacheService.
 */
public interface AudioCacheControl {
    /**
     * Told of every item state change, with the item's URI.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }

    void setProgress(String fileUri, int progressCount);

    void setState(String fileUri, CacheItem.CacheItemState state);

    void setDownloaded(String fileUri, boolean state);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean delete(String uriToDelete);

    CacheItem getItem(String fileUri);

    boolean contains(String fileUri);

    boolean isDownloaded(String fileUri);

    String getPath(String fileUri);

    void mergeCache(String fileName);

    void setCacheFile(String fileName);
}

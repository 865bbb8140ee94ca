/*
 * Holds cache records in a ConcurrentHashMap keyed by URI. Reads fall back to CacheItem.empty()
 * for a null or unknown URI, while every setter first creates the record through getOrAdd. Only
 * setState notifies statusListener. createPath builds a file name under the external audio_cache
 * folder from the URI's hash and its cleaned last segment, and merge copies another map's records
 * over this one.
 */
package com.dratatec.mcdavomusicas;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's records, one CacheItem per URI. Loaders and savers reach it from their own threads.
 */
public class AudioCacheMap {
    /**
     * Reports whether the file of a deleted record went.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean executed);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteCallback deleteCallback;
    AudioCacheControl.StatusListener statusListener;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates a blank record on the first write for a URI, so setters never fail on an unseen key;
     * readers don't call it and so add nothing.
     */
    private CacheItem getOrAdd(String fileUri) {
        CacheItem item = items.get(fileUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fileUri, item);
        }
        return item;
    }

    public boolean contains(String fileUri) {
        return fileUri != null && items.containsKey(fileUri);
    }

    public CacheItem getItem(String fileUri) {
        CacheItem item = fileUri != null ? items.get(fileUri) : null;
        // Never returns null: a null URI or an absent key gives CacheItem.empty(), so getState,
        // isDownloaded and getPath read that item's fields instead.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemState getState(String fileUri) {
        return getItem(fileUri).state;
    }

    public boolean isDownloaded(String fileUri) {
        return getItem(fileUri).downloaded;
    }

    public String getPath(String fileUri) {
        return getItem(fileUri).path;
    }

    /**
     * Only a real change of state is reported to the listener.
     */
    public void setState(String fileUri, CacheItem.CacheItemState state) {
        CacheItem item = getOrAdd(fileUri);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null)
                statusListener.onStatusChanged(fileUri, state);
        }
    }

    public void setDownloaded(String fileUri, boolean downloaded) {
        getOrAdd(fileUri).downloaded = downloaded;
    }

    public void setPath(String fileUri, String path) {
        getOrAdd(fileUri).path = path;
    }

    public void setProgress(String fileUri, int progress) {
        getOrAdd(fileUri).progress = progress;
    }

    /**
     * Downloads go to the app's folder on external storage, which needs no Context to find.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dratatec.mcdavomusicas/files/audio_cache").getAbsolutePath();
    }

    /**
     * The URI's hash keeps two files of the same name from different places apart.
     */
    public String createPath(String fileUri) {
        String name = fileUri.substring(fileUri.lastIndexOf('/') + 1).replaceAll("[?#].*", "")
                .replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString shows the hash as unsigned, so a negative hashCode gives eight hex digits
        // and never a minus sign.
        return getDirectory() + "/" + Integer.toHexString(fileUri.hashCode()) + "_" + name;
    }

    /**
     * The other map's records win over this one's, for they are the newer.
     */
    public void merge(AudioCacheMap other) {
        // Keys found only in this map survive; a shared key takes the other map's CacheItem object
        // itself, so later changes to it show in both maps.
        items.putAll(other.items);
    }
}

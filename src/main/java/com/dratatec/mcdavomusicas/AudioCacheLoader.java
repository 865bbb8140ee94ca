/*
 * For each request, reads the JSON file named by the FILENAME extra and rebuilds one CacheItem per
 * top-level key. It registers the resulting map with AudioCacheService.putCache under that same
 * file name. The reply goes out as a local broadcast with the DEFAULT category and carries every
 * extra of the request back, so a receiver can tell which file it concerns.
 */
package com.dratatec.mcdavomusicas;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Reads a cache file written by AudioCacheSaver into a new map, registers it under the file's
 * name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Returns null when there is no such file.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        // getFileStreamPath resolves the name inside the app's files dir, the same place
        // AudioCacheSaver's openFileOutput writes.
        File file = context.getFileStreamPath(fileName);
        if (!file.exists())
            return null;
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The rebuilt map has no delete callback and no status listener, so filling it below
        // notifies no one.
        AudioCacheMap cache = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException for an unknown state name, and a missing key
            // makes getString or getInt throw JSONException; the handler below catches both and
            // answers ERROR.
            item.state = CacheItem.CacheItemState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.path = entry.getString("path");
            item.progress = entry.getInt("progress");
            cache.items.put(key, item);
        }
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // The result starts as ERROR, so any caught failure, or a null file name that makes the
        // lookup throw, leaves it there.
        String result = "ERROR";
        try {
            AudioCacheMap cache = load(this, fileName);
            if (cache == null) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheService.putCache(fileName, cache);
                result = "LOADED";
            }
        } catch (IOException | JSONException | IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        Intent reply = new Intent("com.dratatec.mcdavomusicas.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

/*
 * For each request, the record for KEY is marked downloaded with the given PATH and state
 * DOWNLOADED. This is done on the registered map for AUDIO_CACHE_FILENAME, or else on the file
 * read from disk, or else on a fresh map. The whole map is then rewritten with
 * AudioCacheSaver.save while the service runs in the foreground.
 */
package com.dratatec.mcdavomusicas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a download in a cache file that is not the active one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH), and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForeground(this);
        String fileName = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.KEY");
        String result = "ERROR";
        try {
            // A map already registered for the file is the newest copy; else the file is read.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null)
                cache = AudioCacheLoader.load(this, fileName);
            // A missing file is not an error: the record starts a fresh map, which save then
            // writes as a new file.
            if (cache == null)
                cache = new AudioCacheMap(null);
            // Path and flag are set before setState, so a statusListener told of DOWNLOADED
            // already finds both in place.
            cache.setPath(key, intent.getStringExtra("com.dratatec.mcdavomusicas.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, cache);
            result = "SAVED";
        } catch (IOException | JSONException | RuntimeException ex) {
            ex.printStackTrace();
        }
        Intent reply = new Intent("com.dratatec.mcdavomusicas.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}

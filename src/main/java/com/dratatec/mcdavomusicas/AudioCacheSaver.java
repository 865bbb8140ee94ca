/*
 * Each request is handled in the foreground, and the notification is dropped once the reply is
 * sent. AudioCacheLoader reads the format written here, keyed by URI with state, downloaded, path
 * and progress per record. AudioCacheUpdater reuses save and startForeground.
 */
package com.dratatec.mcdavomusicas;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files dir, as JSON, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.dratatec.mcdavomusicas.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it has to show itself while it runs.
     */
    static void startForeground(IntentService service) {
        // NotificationIds.next() gives each start its own notification id, posted on the
        // audio_cache channel.
        service.startForeground(NotificationIds.next(), new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    static void save(Context context, String fileName, AudioCacheMap cache) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is stored by its enum name, which AudioCacheLoader.load turns back with
            // valueOf.
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("path", item.path).put("progress", item.progress));
        }
        // openFileOutput in MODE_PRIVATE replaces the whole file, so afterwards it holds exactly
        // the records the map had when the JSON was built.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // A name with no registered map writes nothing and answers ERROR.
        if (cache != null) {
            try {
                save(this, fileName, cache);
                result = "SAVED";
            } catch (IOException | JSONException ex) {
                ex.printStackTrace();
            }
        }
        Intent reply = new Intent("com.dratatec.mcdavomusicas.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // Passing true also removes the notification once the reply has gone out.
        stopForeground(true);
    }
}

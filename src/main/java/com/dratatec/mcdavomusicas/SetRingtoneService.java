/*
 * Each intent is handled on the IntentService worker thread, one at a time, so the blocking copy
 * never runs on the main thread. onHandleIntent derives the public folder and the media-store
 * flags from the sound type and inserts a media-store row. It then streams the track's bytes,
 * found through open, into that row and makes the row the type's default. Whatever happens, the
 * result word is appended to the class's action prefix and sent as a local broadcast, so the
 * screen always gets an answer.
 */
package com.dratatec.mcdavomusicas;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public folder of its sound type (RINGTONE_TYPE: RingtoneManager's
 * ringtone 1, notification 2, alarm 4), adds it to the media store and makes it that type's
 * default sound, then tells the screen RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras the caller sets: a Parcelable AudioItem, the asset subfolder (which may be absent)
     * and the RingtoneManager type.
     */
    static final String AUDIO_ITEM = "com.dratatec.mcdavomusicas.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.dratatec.mcdavomusicas.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.dratatec.mcdavomusicas.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * An asset under the folder, else a downloaded copy, else the remote file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Sources are tried in order. For an asset with folder "tones" and uri "a.wav", the path
        // opened is "tones/a.wav"; a null or empty folder opens the uri alone. A cache entry is
        // used only while its file still exists, so an entry whose file was deleted falls back to
        // the network.
        if (item.isAsset())
            return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getPath(item.uri)).exists())
            return new FileInputStream(cache.getPath(item.uri));
        return new URL(item.uri).openStream();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Without the extra the sound becomes the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step up to setting the default succeeds, so any exception
        // leaves it unchanged.
        String result = "ERROR";
        try {
            // Any type other than alarm or notification, an unknown int included, goes to the
            // ringtones folder, which matches IS_RINGTONE being set only for TYPE_RINGTONE.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An extension the MimeTypeMap doesn't know is stored as audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store makes the file in the type's public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                File folder = Environment.getExternalStoragePublicDirectory(directory);
                folder.mkdirs();
                File target = new File(folder, name);
                // Before API 29 the row records the file's absolute path itself, and the content
                // URI is chosen for the volume that path is on.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            // Both streams close before the default is set, so the written file is complete when
            // it becomes the sound.
            try (InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER));
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[16384];
                // Copies in 16 KB chunks until read returns -1, writing only the n bytes each read
                // filled.
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException ex) {
            // A failed step, a refused insert (null uri) among them, is an ERROR.
            ex.printStackTrace();
        }
        // Gives the action "com.dratatec.mcdavomusicas.SetRingtoneService.RINGTONE_SET" or
        // "...ERROR".
        Intent reply = new Intent("com.dratatec.mcdavomusicas.SetRingtoneService." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers registered in this process hear
        // it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

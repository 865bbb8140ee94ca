/*
 * Downloads run one at a time on the IntentService worker, while onStartCommand runs on the main
 * thread and records cancels in a shared concurrent set before the CANCEL intent joins the queue.
 * The worker checks that set before connecting, after each read and after the loop ends. Bytes go
 * to a .part file that is renamed to the target only when the download is complete. Each stage is
 * sent as a local broadcast whose action ends in the stage name.
 */
package com.dratatec.mcdavomusicas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP to TO_PATH, one download at a time, and tells AudioCacheService how
 * it goes: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every reply carries the
 * request's extras, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back with it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.dratatec.mcdavomusicas.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.dratatec.mcdavomusicas.extra.FROM_URI";
    /**
     * URIs asked to stop. CANCEL arrives on the main thread while the worker is busy.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here because the worker handles one intent at a time; a CANCEL seen only in
        // onHandleIntent would arrive after the download it targets had already finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    private void reply(Intent request, String what, String errorMessage) {
        // The action is the fixed prefix plus the stage, e.g. what = "ERROR" gives an action
        // ending in broadcast.ERROR.
        Intent reply = new Intent("com.dratatec.mcdavomusicas.FileDownloader.broadcast." + what);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // For PROGRESS the request passed in is the copy that carries the byte counts, so those
        // counts go out with that reply.
        reply.putExtras(request);
        if (errorMessage != null)
            reply.putExtra("com.dratatec.mcdavomusicas.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Queued behind the download it stopped, so that download is over by now.
            cancelled.remove(fromUri);
            return;
        }
        // A download cancelled while still queued replies CANCELLED without connecting; its URI
        // stays in the set until the CANCEL intent itself is handled.
        if (cancelled.contains(fromUri)) {
            reply(intent, "CANCELLED", null);
            return;
        }
        File target = new File(intent.getStringExtra("com.dratatec.mcdavomusicas.extra.TO_PATH"));
        // Writing beside the target means the target path only ever receives a complete file,
        // moved there by the rename below.
        File part = new File(target.getPath() + ".part");
        reply(intent, "DOWNLOADING", null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status of 400 or more ends the download before a byte is written, reporting the
            // code and the URI.
            if (code >= 400) {
                reply(intent, "ERROR", getString(R.string.download_http_error, code, fromUri));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dratatec.mcdavomusicas.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the bare media type is compared: "Audio/MPEG; charset=x" is split at ';',
            // trimmed and lowercased to "audio/mpeg", so the list must hold lowercase types
            // without parameters.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                reply(intent, "ERROR", getString(R.string.download_unacceptable_type, type, fromUri));
                return;
            }
            // This is -1 when the server sends no length; then done == total never holds, so
            // reports come only every 64 KB and carry a total of -1.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read of up to 16 KB, so a cancel takes effect within one
                    // chunk; the partial file is deleted after the loop.
                    if (cancelled.contains(fromUri))
                        break;
                    out.write(buffer, 0, n);
                    done += n;
                    // A report each 64 KB keeps the notification moving without a flood.
                    if (done - reported >= 65536 || done == total) {
                        // Example: reads of 16,384 bytes reach 65,536 on the fourth read, which
                        // sends a report and moves reported there; the next report comes at
                        // 131,072 or at the known total, whichever is first.
                        reported = done;
                        // A copy, so the byte counts are not added to the request that the later
                        // replies reuse.
                        Intent progress = new Intent(intent);
                        progress.putExtra("com.dratatec.mcdavomusicas.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.dratatec.mcdavomusicas.extra.TOTAL_BYTES", total);
                        reply(progress, "PROGRESS", null);
                    }
                }
            }
            // Checked again because a break and a finished stream both leave the loop the same
            // way.
            if (cancelled.contains(fromUri)) {
                part.delete();
                reply(intent, "CANCELLED", null);
            } else if (part.renameTo(target)) {
                reply(intent, "DOWNLOADED", null);
            } else {
                part.delete();
                reply(intent, "ERROR", getString(R.string.unable_to_save_file, target.getPath()));
            }
        } catch (IOException ex) {
            // Any I/O failure, including a malformed URL (MalformedURLException is an
            // IOException), removes the partial file and reports the exception's text.
            part.delete();
            reply(intent, "ERROR", ex.toString());
        } finally {
            // Runs on every path out of the try, including the early returns for HTTP errors and
            // refused types.
            if (connection != null)
                connection.disconnect();
        }
    }
}

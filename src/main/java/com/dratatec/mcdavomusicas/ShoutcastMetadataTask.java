/*
 * doInBackground fetches the status page from the stream's own host on a worker thread and parses
 * it with ShoutcastInfo.parse. On failure it records a code in error and returns null.
 * onPostExecute runs on the main thread and passes the callback either the parsed info or the
 * stream URI with the code, then runs onFailure.
 */
package com.dratatec.mcdavomusicas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from /7.html on its server.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String, ShoutcastInfo> implements TrackLookup {
    private final TrackLookupCallback callback;
    private final Runnable onFailure;
    private String streamUri;
    /**
     * Set only on the paths that return null. AsyncTask runs onPostExecute after doInBackground
     * ends, so the value written there is the one read.
     */
    private int error;

    /**
     * onFailure runs after the callback's onError.
     */
    public ShoutcastMetadataTask(TrackLookupCallback callback, Runnable onFailure) {
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        // Kept for onError. A malformed URI throws MalformedURLException, which is an IOException,
        // so it ends as code -2.
        streamUri = uris[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            // Status pages answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status of 400 or above is code -3. If getResponseCode can't connect, it throws
            // IOException and the result is code -2.
            if (connection.getResponseCode() >= 400) {
                error = -3;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    page.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one char, so decoding can't fail on any byte sequence.
            return ShoutcastInfo.parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
        } catch (IllegalArgumentException ex) {
            error = -1;
        } catch (IOException ex) {
            error = -2;
        } finally {
            // Runs on every path, including the early return and both catches.
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            callback.onTrackInfo(info);
            return;
        }
        callback.onError(streamUri, error);
        if (onFailure != null)
            onFailure.run();
    }
}

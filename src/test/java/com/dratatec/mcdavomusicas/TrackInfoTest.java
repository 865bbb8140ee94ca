/*
 * Tests the track-information lookups. A Shoutcast status page is served by a local HttpServer,
 * file and stream metadata come from ShadowMediaMetadataRetriever, and a ringtone is set through
 * SetRingtoneService run by ServiceRunner. Each asynchronous task reports to a callback that fills
 * a shared array, and ServiceRunner.await polls that array while idling the main looper.
 */
package com.dratatec.mcdavomusicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Slot 0 holds the ShoutcastInfo on success, or the string passed to onError. Slot 1 holds the
     * error code.
     */
    private final Object[] answer = new Object[2];

    private TrackLookup.TrackLookupCallback callback() {
        return new TrackLookup.TrackLookupCallback() {
            @Override
            public void onTrackInfo(ShoutcastInfo trackInfo) {
                answer[0] = trackInfo;
            }

            @Override
            public void onError(String lastBadHtml, int error) {
                answer[0] = lastBadHtml;
                answer[1] = error;
            }
        };
    }

    /**
     * Only slot 0 is reset and waited on. An onError call with a null string would therefore time
     * out, and slot 1 keeps the previous code until it is overwritten.
     */
    private void lookUp(String uri) throws InterruptedException {
        answer[0] = null;
        new ShoutcastMetadataTask(callback(), null).execute(uri);
        ServiceRunner.await(() -> answer[0] != null);
    }

    @Test
    public void liveStreamStatusPage() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address. The actual port is
        // read back after start().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The lookup is given /live, yet only /7.html is served. The task is therefore expected to
        // fetch the status page on the same host and port.
        server.createContext("/7.html", exchange -> {
            // Worked example: the comma fields map 12 to listeners, 1 to status and 128, the sixth
            // field, to bitrate. The title keeps everything after the sixth comma, including its
            // own comma.
            byte[] page = "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            lookUp("http://127.0.0.1:" + port + "/live");
            ShoutcastInfo info = (ShoutcastInfo) answer[0];
            assertEquals("Band - Song, live", info.getStreamTitle());
            assertEquals(12, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(128, info.bitrate);

            server.removeContext("/7.html");
            server.createContext("/7.html", exchange -> {
                byte[] page = "<html><body>no status here</body></html>".getBytes();
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(page);
                }
            });
            lookUp("http://127.0.0.1:" + port + "/live");
            // A page without the comma list is expected to give error -1.
            assertEquals(-1, answer[1]);

            server.removeContext("/7.html");
            lookUp("http://127.0.0.1:" + port + "/live");
            // With the context removed, the server answers 404. The error is then -3, and the
            // string passed back is the stream URI itself.
            assertEquals(-3, answer[1]);
            assertEquals("http://127.0.0.1:" + port + "/live", answer[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileMetadata() throws Exception {
        AssetFileDescriptor afd = context.getAssets().openFd("tone_a.wav");
        // The shadow looks metadata up by an equal DataSource. The descriptor, offset and length
        // must therefore be the ones the task will pass for this asset.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        TrackResult[] result = new TrackResult[1];
        new AssetMetadataTask(r -> result[0] = r).execute(afd);
        ServiceRunner.await(() -> result[0] != null);
        assertEquals("Artist", result[0].artist);
        assertEquals("2001", result[0].year);
        // Album was never registered for this source, so it stays null.
        assertNull(result[0].album);

        // No server runs on this port. The shadow answers purely from the metadata registered for
        // this URI with an empty header map.
        String uri = "http://localhost:48731/remote.wav";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        new StreamMetadataTask(r -> result[0] = r).execute(uri);
        // result[0] still holds the earlier result, whose album is null, so this waits until the
        // new result replaces it.
        ServiceRunner.await(() -> result[0].album != null);

        // A file with nothing to read gives null.
        boolean[] done = new boolean[1];
        // A separate flag marks completion because the expected result is null itself and could
        // not be told apart from no answer yet.
        new StreamMetadataTask(r -> {
            result[0] = r;
            done[0] = true;
        }).execute("http://localhost:48731/none.wav");
        ServiceRunner.await(() -> done[0]);
        assertNull(result[0]);
    }

    @Test
    public void setAsAlarmCopiesTheTrackAndMakesItTheDefault() throws Exception {
        // The runner records the success and error broadcasts. Its constructor also clears state
        // left over from earlier tests.
        ServiceRunner runner = new ServiceRunner("com.dratatec.mcdavomusicas.SetRingtoneService.RINGTONE_SET",
                "com.dratatec.mcdavomusicas.SetRingtoneService.ERROR");
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("tone_a.wav", "Tone A", "", AudioItem.TrackType.AUDIO));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        // In Robolectric, startService only queues the intent. run() then builds and runs the
        // service and waits for it.
        context.startService(intent);
        runner.run(Collections.emptyMap());

        assertNotNull(runner.last("com.dratatec.mcdavomusicas.SetRingtoneService.RINGTONE_SET"));
        Uri after = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertNotNull(after);
        // The alarm default must now point to a new URI, different from the one read before.
        assertNotEquals(before, after);
    }
}

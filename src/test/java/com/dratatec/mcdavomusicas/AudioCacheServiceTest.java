/*
 * Tests AudioCacheService against a local HTTP server. The server answers paths ending in .html
 * with a 10-byte text/html body, answers every other path with a 100000-byte audio/mpeg body, and
 * counts each request. Each test asks the service to download, cancel, delete or save, then runs
 * the queued work through the runner. It then checks files on disk, the service's per-URI state
 * and the cache broadcasts looked up by action. Every test gets a fresh server, runner and
 * service, and the server is stopped afterwards.
 */
package com.dratatec.mcdavomusicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.dratatec.mcdavomusicas.AudioCache.broadcast.";
    /**
     * Counts requests across the server's handler threads; a repeated download of a cached file
     * must leave this count unchanged.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private Map<Class<?>, Service> running;
    private ServiceRunner runner;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the base URL is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // The path suffix picks both size and content type: page.html gets 10 bytes of
            // text/html and song.mp3 gets 100000 bytes of audio/mpeg, which is the file length
            // checked after a download.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = new byte[html ? 10 : 100000];
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length equals the body length, so the client receives a complete
            // response.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The broadcasts the tests read back with last; STATUS_CHANGE carries the status name as
        // an extra.
        runner = new ServiceRunner(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "STATUS_CHANGE");
        service = Robolectric.setupService(AudioCacheService.class);
        // The map the runner receives holds just this one service instance.
        running = Collections.singletonMap(AudioCacheService.class, service);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheFileAndSendsTheAutoplayIntent() throws Exception {
        String uri = base + "song.mp3";
        Context context = RuntimeEnvironment.getApplication();
        // The autoplay intent targets AudioService's PLAY action. After the run, the first intent
        // in the list that run returns must carry that action.
        PendingIntent autoplay = PendingIntent.getService(context, 1,
                new Intent("com.dratatec.mcdavomusicas.audio.action.PLAY")
                        .setClassName(context, "com.dratatec.mcdavomusicas.AudioService"), 0);

        assertTrue(service.download(uri, false, true, autoplay));
        List<Intent> others = runner.run(running);

        assertTrue(service.isDownloaded(uri));
        assertEquals(100000, new File(service.getPath(uri)).length());
        assertEquals(uri, runner.last(BROADCAST + "DOWNLOADED").getStringExtra("com.dratatec.mcdavomusicas.extra.FROM_URI"));
        assertEquals("DOWNLOADED", runner.last(BROADCAST + "STATUS_CHANGE").getStringExtra("com.dratatec.mcdavomusicas.extra.STATUS"));
        assertEquals("com.dratatec.mcdavomusicas.audio.action.PLAY", others.get(0).getAction());
    }

    @Test
    public void downloadRules() throws Exception {
        // An HTML answer is an error with a message, and leaves no file.
        String page = base + "page.html";
        // Download returns true because the request is queued; the HTML failure only appears as an
        // error broadcast after the run.
        assertTrue(service.download(page));
        runner.run(running);
        assertTrue(runner.last(BROADCAST + "ERROR").getStringExtra("com.dratatec.mcdavomusicas.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(service.isDownloaded(page));
        assertFalse(new File(service.getPath(page)).exists());

        // A downloaded file on disk is not fetched again.
        String uri = base + "song.mp3";
        service.download(uri);
        runner.run(running);
        // Snapshot of the request count after the first download, so the second download can be
        // shown to reach no server.
        int fetched = requests.get();
        assertTrue(service.download(uri));
        runner.run(running);
        assertEquals(fetched, requests.get());
        assertNotNull(runner.last(BROADCAST + "ALREADY_IN_CACHE"));

        // An empty URI, or no network, queues nothing.
        assertFalse(service.download(""));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how the test removes the network, and download then
        // refuses at once.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "other.mp3"));
        // None of these left the service in the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        // The default handler is replaced by one that holds the download open partway through.
        server.removeContext("/");
        Object gate = new Object();
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 1000000 bytes but sends only 100000 before waiting on the gate, so the
            // service sees a download still in progress. The wait is capped at 5 s so the handler
            // ends even without a notify.
            exchange.sendResponseHeaders(200, 1000000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100000]);
                out.flush();
                synchronized (gate) {
                    gate.wait(5000);
                }
                out.write(new byte[900000]);
            } catch (Exception ex) {
                // The client went away.
            }
        });
        service.download(uri);
        // The downloader is driven by hand from the intent the service started, so the test
        // controls when each command runs.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, start).create().get();
        downloader.onStartCommand(start, 0, 1);
        // Waiting for DOWNLOADING makes sure the cancel reaches a running transfer, not a queued
        // one.
        ServiceRunner.await(() -> service.getItem(uri).state == CacheItem.CacheItemState.DOWNLOADING);

        service.cancelDownload(uri);
        // The cancel also starts the downloader, and that intent is delivered as a second command
        // with start id 2.
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        synchronized (gate) {
            // Releasing the server after the cancel lets the handler finish or fail. The state
            // must still end as CANCELLED with no partial file left.
            gate.notifyAll();
        }
        ServiceRunner.await(() -> service.getItem(uri).state == CacheItem.CacheItemState.CANCELLED);
        assertFalse(service.isDownloaded(uri));
        assertFalse(new File(service.getPath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String uri = base + "song.mp3";
        service.download(uri);
        runner.run(running);
        File file = new File(service.getPath(uri));

        assertTrue(service.delete(uri));
        // Deletion finishes asynchronously, so the checks wait for the DELETED broadcast before
        // looking at the disk.
        ServiceRunner.await(() -> runner.last(BROADCAST + "DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void aSavedCacheLoadsBackIntoTheNextService() throws Exception {
        String uri = base + "song.mp3";
        // The cache file must be set and its load run before items are changed, so the later save
        // writes to this file.
        service.setCacheFile("audio_cache.dat");
        runner.run(running);
        service.setDownloaded(uri, true);
        service.setProgress(uri, 4321);
        Intent save = new Intent("com.dratatec.mcdavomusicas.AudioCache.action.SAVE_CACHE");
        save.putExtra("com.dratatec.mcdavomusicas.extra.FILENAME", "audio_cache.dat");
        service.onStartCommand(save, 0, 1);
        // A change made while the save runs is still unsaved after it.
        Thread.sleep(5);
        service.setState(uri, CacheItem.CacheItemState.PAUSED);
        runner.run(running);
        assertNotNull(runner.last(BROADCAST + "SAVED"));
        // Because the state changed after the first save, an only-if-changed save still queues
        // work, which shows up as a started service.
        service.onStartCommand(new Intent(save).putExtra("com.dratatec.mcdavomusicas.extra.ONLY_IF_CHANGED", true), 0, 1);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        runner.run(running);

        // A new service instance with nothing registered reads the file.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService next = Robolectric.setupService(AudioCacheService.class);
        next.setCacheFile("audio_cache.dat");
        runner.run(Collections.singletonMap(AudioCacheService.class, next));

        assertEquals("audio_cache.dat", runner.last(BROADCAST + "LOADED").getStringExtra("com.dratatec.mcdavomusicas.extra.FILENAME"));
        CacheItem item = next.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(4321, item.progress);
        // PAUSED here shows the second save wrote the change made during the first one.
        assertEquals(CacheItem.CacheItemState.PAUSED, item.state);

        // A list's older cache file is folded in, then deleted.
        String older = base + "older.mp3";
        service.setDownloaded(older, true);
        // The same save intent is reused with another filename and start id 2, writing the older
        // file the merge will read.
        save.putExtra("com.dratatec.mcdavomusicas.extra.FILENAME", "Audio600774_cache.dat");
        service.onStartCommand(save, 0, 2);
        runner.run(running);
        // Dropping the older file's in-memory entry makes the merge read it from disk. The test
        // then waits for the merged file to be deleted.
        AudioCacheService.putCache("Audio600774_cache.dat", null);
        next.mergeCache("Audio600774_cache.dat");
        runner.run(Collections.singletonMap(AudioCacheService.class, next));
        assertEquals("Audio600774_cache.dat", runner.last(BROADCAST + "LOADED").getStringExtra("com.dratatec.mcdavomusicas.extra.FILENAME"));
        assertTrue(next.isDownloaded(older));
        File merged = RuntimeEnvironment.getApplication().getFileStreamPath("Audio600774_cache.dat");
        ServiceRunner.await(() -> !merged.exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = base + "song.mp3";
        service.setCacheFile("first.dat");
        runner.run(running);
        service.download(uri);
        // The list changes while the download is under way.
        service.setCacheFile("second.dat");
        runner.run(running);

        // Reads first.dat straight from storage rather than through either service, so the record
        // must have been written to that file.
        AudioCacheMap first = AudioCacheLoader.load(RuntimeEnvironment.getApplication(), "first.dat");
        assertTrue(first.isDownloaded(uri));
        assertEquals(uri, runner.last(BROADCAST + "DOWNLOADED").getStringExtra("com.dratatec.mcdavomusicas.extra.FROM_URI"));
    }
}

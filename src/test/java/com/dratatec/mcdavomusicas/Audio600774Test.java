package com.dratatec.mcdavomusicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.content.Intent;
import android.os.Looper;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The screen as a user drives it, with the services Android would run for it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio600774Test {
    static final String EXTRA = "com.dratatec.mcdavomusicas.extra.";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The bound service instances by class, passed to every runner.run.
     */
    final Map<Class<?>, Service> running = new HashMap<>();
    ServiceRunner runner;
    AudioService audio;
    AudioCacheService cache;
    ActivityController<Audio600774> controller;
    Audio600774 screen;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Later tests ask runner.last for this action: it is non-null after a sound was set and
        // null when setting it was refused.
        runner = new ServiceRunner("com.dratatec.mcdavomusicas.SetRingtoneService.RINGTONE_SET");
        // Every track plays for two minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // The same instances the screen binds to, so tests check playback and cache state on them
        // directly.
        audio = ServiceRunner.bindable(AudioService.class, "com.dratatec.mcdavomusicas.audio.action.START");
        cache = ServiceRunner.bindable(AudioCacheService.class);
        running.put(AudioService.class, audio);
        running.put(AudioCacheService.class, cache);
        // The list's remote track and live stream are on this machine.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 48731), 0);
        server.createContext("/", exchange -> {
            // Only the exact path /7.html, which ShoutcastMetadataTask requests, gets the status
            // page. Its body parses as 3 current listeners, status 1, peak 5, max 50, unique 2,
            // bitrate 96 and the title "Morning show".
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            byte[] body = status ? "<html><body>3,1,5,50,2,96,Morning show</body></html>".getBytes() : new byte[2000];
            exchange.getResponseHeaders().add("Content-Type", status ? "text/html" : "audio/wav");
            // The body's length is announced as the content length, and closing the body stream in
            // the try ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Mounted storage lets the set-sound paths go ahead; one test later unmounts it to get the
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = Robolectric.buildActivity(Audio600774.class).setup();
        screen = controller.get();
        // Settles once after setup, so whatever the screen started while being created has run
        // before any test begins.
        settle();
    }

    @After
    public void tearDown() {
        // stop(0) waits for nothing and frees the port at once, so the next test's server can bind
        // to it.
        server.stop(0);
    }

    /**
     * Runs what the screen started, and delivers what came back.
     */
    void settle() throws Exception {
        runner.run(running);
        ServiceRunner.idle();
    }

    View row(int position) {
        // A RecyclerView creates row views only in layout, and findViewHolderForAdapterPosition
        // gives null for rows that aren't laid out. Each call lays the list out again at 480 by
        // 800 so that the rows show their current binding.
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    /**
     * A context menu item as Android hands it: the group picks the action, the id is the row.
     */
    boolean contextItem(int group, int position) throws Exception {
        // For example, contextItem(6, 2) asks for track info on row 2. Judging by the tests, group
        // 1 is ringtone, 2 notification, 3 alarm, 4 share and 6 track info.
        boolean handled = screen.onContextItemSelected(new RoboMenu().add(group, position, 0, "item"));
        settle();
        return handled;
    }

    TextView dialogText(int id) {
        // findViewById can return null before the dialog's content is set, which is why callers
        // wait with ServiceRunner.await.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void theListShowsAndATapPlaysTheTrack() throws Exception {
        // The rows are 0 "Tone A", 1 "Tone C", 2 "Remote tone" (remote.wav on the local server)
        // and 3 "Live radio".
        assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.row_title)).getText());
        assertEquals("Live radio", ((TextView) row(3).findViewById(R.id.row_title)).getText());
        // A row that isn't current hides its state icon.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_state).getVisibility());

        row(1).performClick();
        settle();

        assertTrue(audio.isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
        // The 120000 ms from the media info provider shows as "2:00" and becomes the seek bar's
        // maximum.
        assertEquals("2:00", text(R.id.time_total));
        assertEquals(120000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void playPausePreviousNextAndTheSeekBar() throws Exception {
        // Play with nothing chosen starts row 0; next moves to row 1 and prev goes back to row 0.
        click(R.id.play);
        assertEquals("Tone A", audio.getNowPlayingText());
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 65000 ms shows as
        // "1:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        ServiceRunner.idle();
        assertEquals(65000, audio.getCurrentPosition());
        assertEquals("1:05", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatByIndicatorsAndMenu() throws Exception {
        // Each indicator click changes its mode and announces it in a toast; the menu item then
        // switches repeat to all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));

        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu refreshes the checked states before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // The repeat mode is persisted by name in the preferences file named after AudioActivity.
        assertEquals("ALL_TRACKS", context.getSharedPreferences("com.dratatec.mcdavomusicas.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void menuShareGoToCurrentTrackAndStop() throws Exception {
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertNull("a list that can't expand has no refresh", menu.findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Going to the current track with nothing playing gives a toast instead.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        row(2).performClick();
        settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For the remote row the shared text holds both the title and the URI.
        assertEquals("Listening to Remote tone http://localhost:48731/remote.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.stop);
        settle();
        assertEquals(AudioService.State.Stopped, audio.getState());
        // The title is blanked on stop.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void trackInfoForAnAssetARemoteTrackAndALiveStream() throws Exception {
        // Track info for the asset row. It is read off the main thread, so the test waits for the
        // dialog. The asset has no artist tag, so the artist line is GONE.
        contextItem(6, 0);
        ServiceRunner.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Tone A", dialogText(R.id.title_text).getText().toString());
        assertEquals("A 440 Hz tone.", dialogText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.artist_text).getVisibility());
        // The info closes by itself after a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // 21 s on the main looper passes the self-close, so the info dialog, id 2, is gone.
        assertNull(shadowOf(screen).getDialogById(2));

        // The key is the URI with an empty header map, which is the data source StreamMetadataTask
        // passes, so its lookup finds the artist "Band".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:48731/remote.wav",
                new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        contextItem(6, 2);
        ServiceRunner.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null
                && dialogText(R.id.artist_text).getVisibility() == View.VISIBLE);
        assertEquals("Band", dialogText(R.id.artist_text).getText().toString());
        // Lets this dialog close before the live-stream lookup opens the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));

        contextItem(6, 3);
        ServiceRunner.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        // The title and the status line come from the local server's status page.
        assertTrue(dialogText(R.id.title_text).getText().toString().endsWith("Morning show"));
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString().startsWith("Online"));
    }

    @Test
    public void aFailedLiveStreamLookupClosesTheProgressDialog() throws Exception {
        // With the server down the connection fails, so the lookup reports an error and runs its
        // onFailure. The test waits until the progress dialog, id 3, is closed and the toast has
        // shown.
        server.stop(0);
        contextItem(6, 3);
        ServiceRunner.await(() -> shadowOf(screen).getDialogById(3) == null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid, which decides whether setting a sound
     * first sends the user to the system settings.
     */
    void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    void clickDialogButton(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsThenSetsIt() throws Exception {
        allowWriteSettings(false);
        // Group 1 on row 0 asks for the ringtone; confirming the explanation dialog should open
        // the write-settings page for this package.
        contextItem(1, 0);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.dratatec.mcdavomusicas", settings.getDataString());

        allowWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returning from settings with the permission now granted lets the screen start
        // SetRingtoneService. settle runs it and delivers its RINGTONE_SET broadcast.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        settle();

        assertTrue(runner.last("com.dratatec.mcdavomusicas.SetRingtoneService.RINGTONE_SET") != null);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void setAsNotificationAsksForStorageWithItsReason() throws Exception {
        allowWriteSettings(true);
        // With the rationale flag set, an explanation dialog comes before the storage request, and
        // the test confirms it.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextItem(2, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);

        // The grant is answered with the request code the screen used, and that resumes setting
        // the notification sound.
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        settle();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void setAsSoundRefusesLiveStreamsNoPhoneAndNoStorage() throws Exception {
        allowWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three refusals in turn: the live stream row can't be an alarm, a device without a phone
        // can't take a ringtone, and unmounted storage stops a notification sound. None of them
        // reaches SetRingtoneService.
        contextItem(3, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        shadowOf(context.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextItem(1, 0);
        assertEquals("This device has no phone to ring", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(2, 0);
        assertEquals("No storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
        assertNull(runner.last("com.dratatec.mcdavomusicas.SetRingtoneService.RINGTONE_SET"));
    }

    @Test
    public void shareATrack() throws Exception {
        // Group 4 on row 1 shares an asset track, whose text has no URI.
        contextItem(4, 1);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone C", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The item of that title in the row's context menu, as the app builds it on a long press.
     */
    MenuItem offered(int position, String title) {
        // ContextMenuBuilder is the platform's own menu class. createContextMenu calls the row's
        // listener, so the items are the ones the app builds on a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i)
            if (title.equals(menu.getItem(i).getTitle().toString()))
                return menu.getItem(i);
        // Null means the row doesn't offer that item, and several asserts rely on this.
        return null;
    }

    void choose(int position, String title) throws Exception {
        // The screen must report the item as handled.
        assertTrue(screen.onContextItemSelected(offered(position, title)));
        settle();
    }

    @Test
    public void theRowMenuDownloadsDeletesAndControlsPlayback() throws Exception {
        String remote = "http://localhost:48731/remote.wav";
        // The live stream row offers no download, and once row 2 is downloaded it stops offering
        // one.
        assertNull("a live stream isn't downloaded", offered(3, "Download"));
        choose(2, "Download");
        assertTrue(new File(cache.getPath(remote)).exists());
        assertNull(offered(2, "Download"));
        choose(2, "Delete download");
        // The deletion finishes asynchronously, so the test waits for the cache entry to go.
        ServiceRunner.await(() -> !cache.isDownloaded(remote));

        // Download and play: the track plays from the downloaded copy once it is there.
        choose(2, "Download and play");
        // Download and play leaves the copy in the cache and plays it locally rather than
        // streaming, at row 2.
        assertTrue(cache.isDownloaded(remote));
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals(2, audio.getPlaylist().getCurrentIndex());

        assertNull("pause is for the current track", offered(1, "Pause"));
        audio.seekTo(5000);
        // Rewind sets both the player position and the stored progress back to 0.
        choose(2, "Rewind");
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, cache.getItem(remote).progress);
        choose(2, "Pause");
        assertEquals(AudioService.State.Paused, audio.getState());
        choose(2, "Stop");
        assertEquals(AudioService.State.Stopped, audio.getState());
        choose(0, "Play");
        assertEquals("Tone A", audio.getNowPlayingText());

        // Another row is rewound only where it has a stored position.
        assertNull(offered(1, "Rewind"));
        cache.setProgress("tone_c.wav", 5000);
        choose(1, "Rewind");
        assertEquals(0, cache.getItem("tone_c.wav").progress);

        // A queued download is cancelled through the downloader.
        choose(2, "Delete download");
        ServiceRunner.await(() -> !cache.isDownloaded(remote));
        // Two choices without settle keep the download queued when cancel is chosen.
        screen.onContextItemSelected(offered(2, "Download"));
        screen.onContextItemSelected(offered(2, "Cancel download"));
        Intent cancel = null;
        // Drains every service started so far, keeping the last, which must be the downloader's
        // cancel.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            cancel = started;
        assertEquals("com.dratatec.mcdavomusicas.FileDownloader.action.CANCEL", cancel.getAction());
    }

    /**
     * The screen started again, with the services still there; its cache sync runs as it starts.
     */
    void restart() throws Exception {
        // The services stay alive across the restart; only the screen is destroyed and built
        // again.
        controller.pause().stop().destroy();
        // Runs AsyncTasks on the calling thread, so the cache sync finishes inside setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(Audio600774.class).setup();
        screen = controller.get();
        settle();
    }

    @Test
    public void theCacheSyncKeepsADownloadWhileItsFileIsThere() throws Exception {
        String remote = "http://localhost:48731/remote.wav";
        choose(2, "Download");
        assertTrue(cache.isDownloaded(remote));
        restart();
        // While the file exists, the sync keeps the entry.
        assertTrue(cache.isDownloaded(remote));

        // Once the file is deleted, the next sync drops the entry.
        assertTrue(new File(cache.getPath(remote)).delete());
        restart();
        assertFalse(cache.isDownloaded(remote));
    }

    @Test
    public void stateIsKeptAcrossARotation() throws Exception {
        row(1).performClick();
        settle();
        contextItem(6, 0);
        // Waits until the info dialog is open before the rotation.
        ServiceRunner.await(() -> screen.showingTrackInfo);
        controller.recreate();
        screen = controller.get();
        settle();

        assertEquals("Tone C", text(R.id.track_title));
        // After recreate the screen still shows the playing track and the info dialog for "Tone
        // A", and playback has gone on.
        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone A", screen.trackInfoTitle);
        assertTrue(audio.isPlaying());
    }
}

/*
 * Keeps one MediaPlayer for the playlist's current track and reports every change as a local
 * broadcast with the DEFAULT category. onStartCommand turns PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * into calls on play, stop and the playlist. play releases the old player, picks the source and
 * prepares it asynchronously, and onPrepared then starts playback. A PLAY for another list is
 * parked while that list's load PendingIntent runs, and the static onPlaylistLoaded resumes it
 * through the running instance. The service stays in the foreground from each play until stop.
 */
package com.dratatec.mcdavomusicas;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of its playlist with MediaPlayer: an asset under the list's folder, a
 * downloaded copy when the audio cache holds one, else the remote URI, streamed. The screens bind
 * it through ServiceBinder and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * setState mirrors each value into the playlist's playerState, so the list and the service
     * agree.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.dratatec.mcdavomusicas.audio.action.";
    private static final String EXTRA = "com.dratatec.mcdavomusicas.extra.";
    private static final String BROADCAST = "com.dratatec.mcdavomusicas.broadcast.";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The cache file the screens give AudioCacheService, whose map tells of downloaded copies.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The running instance, for the playlist managers' static calls.
     */
    private static AudioService instance;

    /**
     * Set from the PLAYER_TYPE extra of any start intent that has one, and echoed in every
     * STATE_CHANGED broadcast.
     */
    public int playerType;
    private Playlist playlist;
    private boolean autoStart;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release, and checked by every getter and seek that
     * needs a prepared player.
     */
    private boolean prepared;
    /**
     * True only when play falls through to the remote uri, with neither an asset nor a cached copy
     * to use.
     */
    private boolean streaming;
    private AudioItem currentItem;
    /**
     * A PLAY for a list this service doesn't hold waits here until a manager hands that list on.
     */
    private String pendingPlaylistId;
    /**
     * Read only while pendingPlaylistId is set; it stays -1 until a PLAY parks a list.
     */
    private int pendingTrackIndex = -1;

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /**
     * Does nothing when no service is running or the list is null; the real work is posted, so the
     * caller's thread does not matter.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        AudioService service = instance;
        if (service != null && playlist != null)
            service.handOn(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /**
     * Managers call from their worker threads, so the list goes on from the main thread.
     */
    private void handOn(final Playlist list) {
        new android.os.Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The list is taken only if it is the one the parked PLAY asked for and the parked
                // index lies within it; otherwise it is dropped and the request stays parked, so
                // loading some other list never replaces the current one.
                if (pendingPlaylistId != null && pendingPlaylistId.equals(list.id) && list.isValidIndex(pendingTrackIndex)) {
                    setPlaylist(list);
                    play(pendingTrackIndex);
                    // Cleared only after play, so a second hand-on of the same list finds nothing
                    // parked and does not restart it.
                    pendingPlaylistId = null;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With autoStart on and nothing playing, a new non-empty list starts at its current index,
        // or at 0 when that index is below 0.
        if (autoStart && state == State.Stopped && playlist != null && playlist.size() > 0)
            play(Math.max(playlist.getCurrentIndex(), 0));
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        // A null or empty title shows the uri instead.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * Milliseconds, or -1 with nothing prepared.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // Seeks are ignored until the player is prepared, and a seek is announced with the
            // position the caller asked for, not one read back.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list these answer OFF and SEQUENTIAL, and setRepeatMode is dropped.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void play(int index) {
        release();
        // Every caller shown reaches play with a list set. The old player is released first, so
        // one MediaPlayer exists at a time and prepared is false during the switch.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        // A null current item stops the service instead of preparing anything.
        if (currentItem == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Source order: an asset first, then a downloaded copy whose file still exists, else
            // the uri itself, streamed; the cache map is null when none is registered for the
            // file.
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
            streaming = false;
            if (currentItem.isAsset()) {
                // Assets sit under the playlist's folder: folder "songs" and uri "a.mp3" give
                // "songs/a.mp3", and a null or empty folder uses the uri alone.
                String path = playlist.folder == null || playlist.folder.isEmpty() ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
                // try-with-resources closes the descriptor once setDataSource has it; the offset
                // and length pick the asset out of the packed file.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (cache != null && cache.isDownloaded(currentItem.uri) && new File(cache.getPath(currentItem.uri)).exists()) {
                player.setDataSource(cache.getPath(currentItem.uri));
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
            // State and track broadcasts go out before prepareAsync, so screens show Preparing and
            // the new title while the player loads.
            setState(State.Preparing);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
            player.prepareAsync();
            // Each play enters the foreground again, which rebuilds the notification with the new
            // title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } catch (IOException | RuntimeException ex) {
            // Any failure while choosing or setting the source ends in fail, with the track's name
            // in the message.
            fail(getString(R.string.unable_to_play, getNowPlayingText()));
        }
    }

    private void fail(String message) {
        // stop runs first, so STATE_CHANGED to Stopped reaches receivers before the ERROR
        // broadcast.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void release() {
        // prepared drops before the player goes, so no getter reaches a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void stop() {
        release();
        stopForeground(true);
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A PAUSE that arrives during preparation is ignored, since the state is then Preparing,
        // so playback starts here anyway.
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist's next(TRACK_ENDED) decides whether another track follows; false ends
        // playback through stop.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.unable_to_play, getNowPlayingText()));
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    /**
     * Opens the list's own screen, which knows it came from here.
     */
    private android.app.Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating an existing channel again only updates its
        // name.
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel("audio_playback",
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        // Without an owner class the app's launch intent is used, and an empty Intent when even
        // that is missing.
        Intent open = playlist.ownerClassName != null ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open == null)
            open = new Intent();
        open.putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every play reuse one PendingIntent,
        // updated with the newest extras.
        return new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance always points to the latest created service, and onDestroy clears it only while
        // it still points here.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing; START_NOT_STICKY keeps the system
        // from recreating the service without an intent.
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return START_NOT_STICKY;
        if (intent.hasExtra(EXTRA + "PLAYER_TYPE"))
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        if (action.equals(getPlayAction())) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // The index defaults to the held list's current index, or 0 when no list is held.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            // A PLAY naming a list other than the one held, or arriving while none is held, is
            // parked instead of played.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The screen may be gone: have the list loaded, and play once it is handed on.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    // Without a load intent the request stays parked until some manager hands on
                    // the matching list; a cancelled intent unparks it.
                    if (load != null)
                        load.send();
                } catch (PendingIntent.CanceledException ex) {
                    pendingPlaylistId = null;
                }
            } else if (playlist != null) {
                // Paused on the same index, the prepared player resumes in place instead of being
                // prepared again.
                if (state == State.Paused && index == playlist.getCurrentIndex()) {
                    player.start();
                    setState(State.Playing);
                } else {
                    // Any other case, Stopped or Preparing or a different index, prepares the
                    // track anew, and a negative index becomes 0.
                    play(Math.max(index, 0));
                }
            }
        } else if (action.equals(getPauseAction())) {
            // Pause applies only while Playing; in Preparing, Paused or Stopped it is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getNextAction())) {
            // When next or previous answers false nothing changes, and the current track goes on
            // as before.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        } else if (action.equals(getPreviousAction())) {
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }
}

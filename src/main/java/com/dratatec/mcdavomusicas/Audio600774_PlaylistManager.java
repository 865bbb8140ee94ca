/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast. Progress is kept as a PlaylistManagerStatus, both in a field
 * and in SharedPreferences, so the static helpers can read it from any context. The static
 * currentPlaylist is the shared state: LOAD sets it, EXPAND reads it and replaces it with the
 * expanded playlist, and SAVE writes it out. A CANCEL intent is handled in onStartCommand on the
 * main thread, ahead of the queue. It sets a flag and cancels the live loader or expander, and
 * onHandleIntent checks these after each blocking step.
 */
package com.dratatec.mcdavomusicas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Audio600774_PlaylistManager extends IntentService
{
    /**
     * Actions dispatched by onHandleIntent; the CANCEL action is matched as a literal string in
     * onStartCommand and onHandleIntent instead.
     */
    private static final String ACTION_LOAD = "com.dratatec.mcdavomusicas.Audio600774.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dratatec.mcdavomusicas.Audio600774.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dratatec.mcdavomusicas.Audio600774.PlaylistManager.action.EXPAND";
    /**
     * Extra keys, read from incoming intents and written into outgoing broadcasts; they use a
     * shorter prefix than the actions.
     */
    private static final String EXTRA_FILENAME = "com.dratatec.mcdavomusicas.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dratatec.mcdavomusicas.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dratatec.mcdavomusicas.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dratatec.mcdavomusicas.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dratatec.mcdavomusicas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dratatec.mcdavomusicas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dratatec.mcdavomusicas.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dratatec.mcdavomusicas.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dratatec.mcdavomusicas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Broadcast actions, sent only through LocalBroadcastManager, so only receivers in this app
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dratatec.mcdavomusicas.Audio600774.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_SAVED = "com.dratatec.mcdavomusicas.Audio600774.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dratatec.mcdavomusicas.Audio600774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.dratatec.mcdavomusicas.Audio600774.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dratatec.mcdavomusicas.Audio600774.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Also used as the SharedPreferences file name that holds STATE_STATUS.
     */
    private static final String PM_PREFIX = "com.dratatec.mcdavomusicas.Audio600774.PlaylistManager";

    private static final String STATE_STATUS = "STATUS";

    /**
     * 24 hours, 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when a LOAD intent has no
     * max-age extra, and createLoadIntent always puts one.
     */
    private static final long DEFAULT_MAX_FEED_AGE_MILLISECS = 24L * 60 * 60 * 1000;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread by setStatus and read by broadcastError and onDestroy.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /*
     * References to the current loader and expander, kept so that they
     * can be cancelled from onStartCommand() and onDestroy().
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced on each EXPAND and cleared when an EXPAND runs after cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Created in onCreate, which runs before any intent is handled, so every send can rely on it
     * being set.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set only in onStartCommand and never reset, so any later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 turns off the staleness check in loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio600774_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or throws
     * IOException, and sets a status for each case except cancellation, which onHandleIntent
     * detects through loader.isCancelled. On success it sets FRESH and hands the built playlist to
     * AudioService.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
        Playlist plist = null;

        // Stored in the field before loading so onStartCommand can cancel this exact loader
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long timeStart = System.currentTimeMillis();
                // A possibly long blocking call.
                loader.load(this, filePath);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A cancelled load is reported by the caller; a failed one is an error.
                    if (loader.hasFailed())
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    return plist;
                }
                // Example: if loadedAt is 25 hours before timeStart, the age is 90,000,000 ms,
                // which is over the 86,400,000 default, so the result is STALE. A negative age,
                // with loadedAt after the start, is stale too.
                final long ageMillis = timeStart - loader.loadedAt;
                if (maxAgeMillis > 0) {
                    if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    }
                }
                // Built only after the age check, so a stale file never becomes a playlist.
                plist = loader.build(this);
                setStatus(PlaylistManagerStatus.FRESH);
                AudioService.onPlaylistLoaded(plist);
            } catch (java.io.FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (java.io.IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return plist;
    }

    /**
     * Falls back to UNKNOWN when no status was ever stored. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context)
    {
        PlaylistManagerStatus currentStatus = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PM_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATE_STATUS)) {
                String status = prefs.getString(STATE_STATUS, PlaylistManagerStatus.UNKNOWN.name());
                currentStatus = PlaylistManagerStatus.valueOf(status);
            }
        }
        return currentStatus;
    }

    /**
     * Adds a trailing dot to PM_PREFIX.
     */
    public static String getPrefix() {
        return PM_PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist plist) {
        currentPlaylist = plist;
    }


    /**
     * A null playlist, a null or empty path and an IOException from save all leave fail true and
     * end in ERROR_SAVING plus an error broadcast. Only a completed save sets SAVED and sends
     * BROADCAST_SAVED with the path.
     */
    private void savePlaylist(Playlist plist, String filePath) {
        boolean fail = true;
        if (plist != null) {
            if (filePath != null && !"".equals(filePath)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // This replaces the load loader with one wrapping the playlist. onDestroy leaves
                // it alone while the status is SAVING.
                loader = new Playlist.PlaylistLoader(plist);
                if (loader != null) {
                    try {
                        loader.save(this, filePath);
                        setStatus(PlaylistManagerStatus.SAVED);
                        fail = false;
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, filePath);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    catch (java.io.IOException ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    return;
                }
            }
        }
        if (fail) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        }
        else {
            return;
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistManagerStatus newStatus)
    {
        status = newStatus;

        SharedPreferences prefs = this.getSharedPreferences(PM_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(STATE_STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell which failure or cancellation happened. The filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            broadcast.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    public Audio600774_PlaylistManager() {
        super("Audio600774_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, but SAVING does not.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistManagerStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistManagerStatus.LOADING
                || currentStatus == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * LOADING does not count as busy; only SAVING and EXPANDING do.
     */
    static boolean isBusy(ContextWrapper context)
    {
        PlaylistManagerStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistManagerStatus.SAVING
                || currentStatus == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the playlist being written, so it is not cancelled.
        // Otherwise a pending or running load is marked CANCELLED directly.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the blocking load so isLoading reports true for its whole length.
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_FEED_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist plist = loadPlaylist(filename, maxAgeMillis);
                    // The expander test can also catch an expander cancelled during an earlier
                    // EXPAND on this instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (plist != null) {
                            if (plist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful load, so a failed
                                // load keeps the previous playlist.
                                currentPlaylist = plist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }
                else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Expansion works on the current playlist; with none loaded it ends in
                // ERROR_EXPANDING with no id.
                final Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                    // All four ids must be supplied, because getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and the default
                    // here is 0.
                    final int filePathsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filePathSave = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. With the save flag set, it
                    // then reaches savePlaylist and ends in ERROR_SAVING.
                    final boolean savePlaylist = !"".equals(filePathSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        // An earlier intent's cancelled expander must not report it again below.
                        expander = null;
                    }
                    else {
                        if (originalPlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                        originalPlaylist.folder);
                                if (expander != null) {
                                    final String[] filePaths = resources.getStringArray(filePathsId);
                                    final String[] titles = resources.getStringArray(titlesId);
                                    final String[] descriptions = resources.getStringArray(descriptionsId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesId);
                                    // The expanded playlist starts from the original's tracks.
                                    expander.files = originalPlaylist.files;
                                    expander.titles = originalPlaylist.titles;
                                    expander.descriptions = originalPlaylist.descriptions;
                                    expander.trackTypes = originalPlaylist.trackTypes;
                                    // The four resource arrays go to expand, and build returns a
                                    // new Playlist; the original object is left as currentPlaylist
                                    // until success below.
                                    expandedPlaylist = expander.expand(filePaths, titles, descriptions, trackTypes).build();
                                }
                                else {
                                    expandedPlaylist = null;
                                }
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    // A cancel that arrives during expand is reported here with the playlist id
                    // taken before expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // The cancelled branch above has reported it already.
                    else if (!cancelled) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistManagerStatus.EXPANDED);
                            // AudioService is told with the original playlist, before
                            // currentPlaylist is switched to the expanded one.
                            AudioService.onPlaylistExpanded(originalPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            // The status then moves from EXPANDED to SAVING and ends as SAVED or
                            // ERROR_SAVING.
                            if (savePlaylist) {
                                savePlaylist(expandedPlaylist, filePathSave);
                            }
                        }
                        else {
                            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistManagerStatus.SAVING);
                final Playlist plist = currentPlaylist;
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(plist, filePath);
            }
            else if ("com.dratatec.mcdavomusicas.Audio600774.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, not in queue order. That
        // lets a cancel take effect while the worker is still blocked in load or expand. The
        // intent is still passed to super, so it is queued and later reaches onHandleIntent, where
        // CANCEL does nothing.
        if (intent != null) {
            if ("com.dratatec.mcdavomusicas.Audio600774.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

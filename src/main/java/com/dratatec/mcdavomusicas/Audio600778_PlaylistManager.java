/*
 * Runs playlist load, expand and save jobs on a background worker, one at a time, and reports each
 * outcome as a local broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL intents. onHandleIntent
 * dispatches on the action, while CANCEL is caught earlier in onStartCommand so it can flag the
 * job that is running. Every state change goes through setStatus, which keeps the status in a
 * field for broadcasts and commits it to shared preferences, so the static helpers can read it
 * from other components. A loaded or expanded playlist is kept in a static field, which later
 * EXPAND and SAVE jobs read.
 */
package com.dratatec.mcdavomusicas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600778_PlaylistManager extends IntentService {

    /**
     * onHandleIntent compares the intent's action against these strings; onStartCommand checks
     * only for ACTION_CANCEL.
     */
    private static final String ACTION_LOAD = "com.dratatec.mcdavomusicas.Audio600778.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dratatec.mcdavomusicas.Audio600778.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dratatec.mcdavomusicas.Audio600778.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dratatec.mcdavomusicas.Audio600778.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this app process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dratatec.mcdavomusicas.Audio600778.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dratatec.mcdavomusicas.Audio600778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dratatec.mcdavomusicas.Audio600778.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dratatec.mcdavomusicas.Audio600778.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dratatec.mcdavomusicas.Audio600778.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a different prefix from the actions, so senders must use these exact
     * strings.
     */
    private static final String EXTRA_FILENAME = "com.dratatec.mcdavomusicas.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dratatec.mcdavomusicas.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dratatec.mcdavomusicas.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dratatec.mcdavomusicas.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dratatec.mcdavomusicas.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dratatec.mcdavomusicas.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dratatec.mcdavomusicas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dratatec.mcdavomusicas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dratatec.mcdavomusicas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The preference file has a single key, and it holds the status as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.dratatec.mcdavomusicas.Audio600778.PlaylistManager";
    private static final String STATUS_PREFIX = "com.dratatec.mcdavomusicas.Audio600778.PlaylistManager.";
    private static final String PREF_STATUS = "STATUS";

    /**
     * This is static, so it outlives each service instance; loads and expansions write it, and
     * SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * The worker thread writes these fields, while onStartCommand and onDestroy read them on the
     * main thread, hence volatile. loader holds whichever load or save ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this, and nothing here clears it, so once true it stays true for
     * the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status set; broadcasts read this field rather than the
     * preference.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Audio600778_PlaylistManager() {
        // The name is used for the worker thread.
        super("Audio600778_PlaylistManager");
    }


    /**
     * Creates an intent that makes this service load the playlist stored in the given file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {

        // The explicit component plus the action means only this service receives the intent, and
        // onHandleIntent routes it to the load branch.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio600778_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist; without this extra, the load branch uses a
        // 24-hour default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist and sets FRESH. Otherwise it returns null and sets STALE,
     * NOT_FOUND or ERROR_LOADING, or leaves the status untouched if the load was cancelled.
     * onHandleIntent tells these cases apart using the status and the cancel flags.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAgeMillisecs) {

        Playlist p = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the age.
                long startTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled or failed load, p stays null. A cancelled load keeps the status
                // the caller set and is reported there; a failed one is ERROR_LOADING, which the
                // caller's NOT_LOADED carries.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // loaded ok
                    long ageMillis = startTimestamp - loader.loadedAt;
                    // Example: with the default maximum of 86,400,000 ms, a file saved 2 hours
                    // before the start gives ageMillis 7,200,000, so it is built. A loadedAt later
                    // than startTimestamp gives a negative age and counts as stale, unless the
                    // limit is 0 or less.
                    if (playlistMaxAgeMillisecs <= 0 || (ageMillis >= 0 && ageMillis <= playlistMaxAgeMillisecs)) {
                        // the stored playlist is young enough (or its age does not matter)
                        p = loader.build(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent sends the
                        // LOADED broadcast.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        // fire status event and stop
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is its
                // subclass; otherwise a missing file would be reported as ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Retrieves the PlaylistManager persisted status
     *
     * @return the status
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {

        // Returned when the preference has never been written.
        PlaylistManagerStatus currentStatus = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                String status = settings.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string names no constant.
                currentStatus = PlaylistManagerStatus.valueOf(status);
            }
        }

        return currentStatus;
    }

    public static String getStatusPrefix() { return STATUS_PREFIX; }

    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * On success it sets SAVED, broadcasts SAVED with the filename and returns early. A null
     * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename) {


        if (p != null && filename != null && !"".equals(filename)) {

            // While the status is SAVING, onDestroy leaves the loader alone, so stopping the
            // service does not cancel a save in progress.
            setStatus(PlaylistManagerStatus.SAVING);
            
            // This reuses the loader field, so a later cancel sets this saver's state.
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistManagerStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;

                } catch (IOException e) { e.printStackTrace(); }
            }
        }

        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        // The filename is attached only when it is non-null, and no playlist id is sent.
        broadcastError(filename, null);


    }

    /**
     * Persists the PlaylistManager this status
     *
     * @param status the new PlaylistManager status
     */
    private void setStatus(PlaylistManagerStatus status) {

        // The field is set before the disk write, so a broadcast built right after this sees the
        // new value even if the preference write fails.
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                // persist the status to disk
                prefsEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the static helpers in other components see the
                // new status as soon as this returns.
                prefsEditor.commit();
            }
        }

    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which failure or
     * cancellation happened; the filename and playlist id are optional extras.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());


        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);

    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These read the persisted status, not the field, so they work from any component without a
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // keep the broadcast manager to use later for broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // During a save the loader is not cancelled, so stopping does not cut a file write short;
        // the expander is cancelled either way.
        if (status != PlaylistManagerStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // This runs on the IntentService worker thread, one intent at a time in the order
        // received; a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 hours in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
                long playlistMaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, playlistMaxAgeMilliSecs);
                    // Cancellation wins even if p was built, so a cancel that arrives after the
                    // load finished still reports CANCELLED_LOADING. An expander left cancelled by
                    // an earlier EXPAND in this instance also leads here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            // Fire playlist loaded event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored statically so that later EXPAND and SAVE
                            // intents work on it.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // fire error event
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries STALE, NOT_FOUND or ERROR_LOADING as loadPlaylist set it,
                        // so receivers can tell a stale file from a missing one.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // With a null or empty filename, no load is attempted.
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // retrieve params from intent
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id must name a string array resource. A missing extra gives 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist p = null;
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // An earlier intent's cancelled expander must not report it again below.
                        expander = null;
                    } else if (playlist != null) {
                        // expand the current playlist
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is assigned before the arrays are read, so a cancel
                            // from onStartCommand can reach it while it expands.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {

                                String[] eFiles = resources.getStringArray(filesResId);
                                String[] eTitles = resources.getStringArray(titlesResId);
                                String[] eDescriptions = resources.getStringArray(descriptionsResId);
                                String[] eTrackTypes = resources.getStringArray(trackTypesResId);

                                // set current expander playlist lists to the input current playlist ones
                                expander.files = playlist.files;
                                expander.titles = playlist.titles;
                                expander.descriptions = playlist.descriptions;
                                expander.trackTypes = playlist.trackTypes;

                                p = expander.expand(eFiles, eTitles, eDescriptions, eTrackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion wins over a built result, so p is neither
                    // broadcast nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (p != null) {
                            // Fire playlist expansion event
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced with the expanded playlist before the
                            // broadcast, so a receiver calling getCurrentPlaylist sees the new
                            // one.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // save playlist to filename
                            savePlaylist(p, filename);
                        }
                    } else if (!cancelled) {
                        // The cancelled branch above has reported it already.
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid; this earlier call means
                // SAVING is recorded even when it rejects the input straight away.
                setStatus(PlaylistManagerStatus.SAVING);
                // retrieve params from intent
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // retrieve current playlist
                Playlist playlist = Audio600778_PlaylistManager.getCurrentPlaylist();
                // actually save the playlist
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand, nothing to be done here...
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread, so it can flag a job that onHandleIntent is still running;
        // other actions pass straight through to be queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf stops the service, which leads to onDestroy cancelling any pending or
            // running work. The cancel intent is still queued by super.onStartCommand and is a
            // no-op in onHandleIntent.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

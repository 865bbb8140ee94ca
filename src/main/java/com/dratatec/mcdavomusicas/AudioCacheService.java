/*
 * Keeps an AudioCacheMap of downloaded audio items for the currently selected cache file, and
 * starts separate services to download, load, save and update entries. Requests go out as intents
 * with string extras. Results come back as local broadcasts to four inner receivers registered in
 * onCreate, which update the map, the pending-download set, the active download count and the
 * file-name fields, then re-announce results as AudioCache.broadcast actions. A static registry
 * passes maps between components by file name. Change and save timestamps decide whether a save is
 * needed, and a save is attempted when the download count drops to zero, when switching files, on
 * SAVE_CACHE and on destroy.
 */
package com.dratatec.mcdavomusicas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves callers two ways: through AudioCacheControl methods on the instance returned by onBind,
 * and through action intents handled in onStartCommand. All bookkeeping fields are instance state
 * read and written from the receivers and the interface methods.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Static, so it outlives any one service instance and is shared with whatever else in the
     * process calls putCache or getCache. It stays null until the first putCache.
     * ConcurrentHashMap rejects null keys and values; putCache's guards keep both out.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * An empty or null key is ignored. A null cache removes the key's entry, and any other cache
     * replaces it. For example, putCache("a", m) followed by putCache("a", null) leaves nothing
     * under "a".
     */
    public static void putCache(String key, AudioCacheMap cache) {

        if (key == null || key.length() <= 0)
            return;

        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();

        if (cache == null)
            cacheRegistry.remove(key);
        else
            cacheRegistry.put(key, cache);
    }

    /**
     * Returns null for a null or empty key, when no putCache has ever run, or when the key has no
     * entry.
     */
    public static AudioCacheMap getCache(String key) {

        if (key == null || key.length() <= 0 || cacheRegistry == null)
            return null;

        return cacheRegistry.get(key);
    }

    /**
     * Name of the file the live map belongs to. The empty string means no file has been chosen
     * yet, a case setCacheFile handles by merging instead of saving.
     */
    private String currentFileName = "";
    /**
     * Key of the one save being tracked. Saver broadcasts for any other key are ignored, and it is
     * reset to "" when that save ends, in onCreate and in onDestroy.
     */
    private String savingFileName;
    /**
     * Key of the one ordinary load being tracked, used the same way for loader broadcasts.
     * startLoading refuses to restart a load for this key.
     */
    private String loadingFileName;
    /**
     * A load to start once the tracked save ends. The saver receiver starts it after every
     * outcome, and startLoading or a matching LOADED clears it.
     */
    private String nextFileName = "";
    /**
     * Source URIs whose downloads count toward activeDownloadCount. Created on first add and set
     * back to null whenever a removal empties it, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Given to each map the service adopts. It turns a map-level delete result into a DELETED
     * broadcast, or into an ERROR broadcast carrying a localized message with the path.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(final String key, final String path, final boolean executed) {
            if (executed)
                AudioCacheService.this.sendDeleted(key, path);
            else
                AudioCacheService.this.sendErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The live map. switchCache and the merge branch of the loader receiver replace it, and
     * onDestroy sets it to null. The field initializer attaches only the delete callback; onCreate
     * adds statusHandler.
     */
    AudioCacheMap cache = new AudioCacheMap(mapCallback);

    /**
     * Wall-clock millis of the latest status change, load or merge.
     */
    private long lastChangeTime;
    /**
     * Set only when a tracked save is confirmed, and then to saveStartTime, not to the
     * confirmation time.
     */
    private long lastSaveTime;
    /**
     * Stamped by startSaving at launch and copied into lastSaveTime on SAVED.
     */
    private long saveStartTime;
    /**
     * Saves under currentFileName. If no file has been chosen, the empty name makes startSaving do
     * nothing, so changes stay counted as unsaved.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {
            startSaving(this.currentFileName, cache);
        }
    }

    /**
     * The four receiver fields are created and registered once in onCreate and unregistered and
     * nulled in onDestroy. The null checks in onCreate stop a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-null, gets each status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheControl.StatusListener externalStatusListener;
    /**
     * Built on first use and then reused, so progress updates and startForeground share one
     * builder and its settings.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads holding the service in the foreground. Each finishing path lowers it,
     * clamps it at zero, and at zero saves if needed and removes the notification.
     */
    private int activeDownloadCount;
    /**
     * Assigned in onCreate. Every send method and statusHandler use it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Records that a file should not be merged again, as the boolean "notfound_" plus the key in
     * private preferences. For key "x.dat" the entry is "notfound_x.dat". mergeCache reads the
     * same name and skips flagged files.
     */
    private static void markNotFound(Context context, String key) {

        if (key == null || key.length() <= 0)
            return;

        // The preferences file is named after the class's simple name, and mergeCache opens the
        // same name, so the two must stay in step.
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putBoolean("notfound_" + key, true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a mergeCache right after this already sees the flag.
        editor.apply();
    }

    /**
     * Handles outcomes from AudioCacheSaver. Each outcome acts only when its key matches
     * savingFileName, so reports from a save that was superseded by one for another key are
     * ignored. All three outcomes clear savingFileName and then start any queued nextFileName
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dratatec.mcdavomusicas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FILENAME");
                if (key != null && key.equals(AudioCacheService.this.savingFileName)) {
                    // lastSaveTime only moves on a confirmed save, so a cancelled or failed save
                    // leaves hasUnsavedChanges true. It takes the time the save started, so
                    // changes made while it ran still count as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    // The saver's result is re-announced under the AudioCache SAVED action, which
                    // is what outside listeners register for.
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dratatec.mcdavomusicas.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dratatec.mcdavomusicas.extra.FILENAME", key);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name lets startSaving accept this same key again.
                    AudioCacheService.this.savingFileName = "";
                    // The queued load starts only after the save has finished, so loading never
                    // overlaps the tracked save.
                    if (AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }
            else if ("com.dratatec.mcdavomusicas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FILENAME");
                if (key != null && key.equals(AudioCacheService.this.savingFileName)) {
                    // A cancelled save leaves lastSaveTime alone; listeners get CANCELLED with the
                    // file name.
                    AudioCacheService.this.sendCancelled(key);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }
            else if ("com.dratatec.mcdavomusicas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FILENAME");
                if (key != null && key.equals(AudioCacheService.this.savingFileName)) {
                    // sendError puts an empty FILE extra, so listeners are not told which save
                    // failed.
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.nextFileName != null && AudioCacheService.this.nextFileName.length() > 0) {
                        AudioCacheService.this.startLoading(AudioCacheService.this.nextFileName);
                        AudioCacheService.this.nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Needs a non-empty key and a non-null map. A request for the key already being saved does
     * nothing. A request for another key replaces savingFileName, so the earlier save's broadcasts
     * stop matching. The map is registered under the key before the saver starts, so the saver can
     * fetch it by the FILENAME extra.
     */
    private void startSaving(final String key, final AudioCacheMap cache) {

        if (key != null) {
            if (key.length() > 0) {
                if (cache != null) {

                    // Example: while a save of "a" runs, startSaving("a", m) returns at once, but
                    // startSaving("b", m) launches a save and savingFileName becomes "b".
                    if (!key.equals(this.savingFileName)) {
                        final Intent intent = new Intent(this, AudioCacheSaver.class);
                        putCache(key, cache);
                        intent.putExtra("com.dratatec.mcdavomusicas.extra.FILENAME", key);
                        this.savingFileName = key;
                        // Stamped before the saver starts, so any change made after this instant
                        // has a later lastChangeTime and still counts as unsaved.
                        this.saveStartTime = System.currentTimeMillis();
                        ContextCompat.startForegroundService(this, intent);
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes from AudioCacheLoader. The MERGE_AND_DELETE extra marks loads started by
     * mergeCache; its absence marks ordinary loads started by startLoading. The two kinds get
     * different handling for each action.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Set only when a merge load found its map in the registry. Only then is the change
            // time bumped and LOADED sent.
            boolean deleteEntry = false;
            if ("com.dratatec.mcdavomusicas.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String key = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FILENAME");
                if (key != null && key.length() > 0) {

                    if (intent.getBooleanExtra("com.dratatec.mcdavomusicas.extra.MERGE_AND_DELETE", false)) {
                        // A merge load for the file that is already current is ignored.
                        if (key != null && key.length() > 0 && !key.equals(AudioCacheService.this.currentFileName)) {
                            // The map for the merged file is looked up in the registry under the
                            // loaded file's name.
                            AudioCacheMap cache = getCache(key);
                            if (cache != null) {
                                // The loaded map takes this service's callbacks so its later
                                // deletions and status changes are reported here.
                                cache.deleteCallback = AudioCacheService.this.mapCallback;
                                cache.statusListener = AudioCacheService.this.statusHandler;
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    // merge is called on the loaded map with the live map as its
                                    // argument. Then the loaded map becomes the live one.
                                    cache.merge(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                // The merged map is registered under the current file's name, so
                                // the next save of the current file writes it. The merged file's
                                // own key is dropped below.
                                putCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                // getFileStreamPath resolves the key in the app's private files
                                // directory. If the file exists, DeleteFileTask removes it in the
                                // background.
                                final File file = AudioCacheService.this.getFileStreamPath(key);
                                final String path = file.getAbsolutePath();
                                if (file.exists()){
                                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteResultCallback() {
                                        @Override
                                        public final void onResult(boolean executed) {
                                            // The merged file is removed without reporting the result
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // The file is flagged before and regardless of the delete result,
                                // so mergeCache will not try it again.
                                markNotFound(AudioCacheService.this, key);
                                if (key != null && key.length() > 0) {
                                    if (cacheRegistry != null) {
                                        // Removing the entry keeps a later switchCache to this key
                                        // from adopting the already merged map.
                                        cacheRegistry.remove(key);
                                    }
                                }
                                deleteEntry = true;
                            }
                        }
                        if (deleteEntry) {

                            // Bumping the change time makes hasUnsavedChanges true, so the merged
                            // result is written at the next save trigger.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.sendLoaded(key);
                        }
                    }
                    else if (key.equals(AudioCacheService.this.currentFileName)) {
                        // With copyMapAllowed true, switchCache adopts the map now in the registry
                        // and merges the old live map into it.
                        AudioCacheService.this.switchCache(key, true);
                        if (key.equals(AudioCacheService.this.nextFileName))
                            AudioCacheService.this.nextFileName = "";
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.sendLoaded(key);
                        // loadingFileName is cleared only after switchCache. If switchCache calls
                        // startLoading for this same key, that call sees the load as still running
                        // and returns.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            else if ("com.dratatec.mcdavomusicas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FILENAME");
                if (key != null) {
                    // Only the tracked load is reported. A cancel for anything else is ignored.
                    if (key.equals(AudioCacheService.this.loadingFileName)) {

                        AudioCacheService.this.sendCancelled(key);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            else if ("com.dratatec.mcdavomusicas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String key = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FILENAME");
                // A merge target that is missing gets flagged, so mergeCache stops asking for it,
                // and nothing is broadcast. A missing file on an ordinary load is reported as a
                // generic error.
                if (intent.getBooleanExtra("com.dratatec.mcdavomusicas.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, key);
                }
                else if (key != null) {
                    if (key.equals(AudioCacheService.this.loadingFileName)) {
                        AudioCacheService.this.sendError();
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            }
            else if ("com.dratatec.mcdavomusicas.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FILENAME");
                // Errors from merge loads are ignored and leave no not-found flag, so a later
                // mergeCache for that file tries again.
                if (!intent.getBooleanExtra("com.dratatec.mcdavomusicas.extra.MERGE_AND_DELETE", false)) {
                    if (key != null) {
                        if (key.equals(AudioCacheService.this.loadingFileName)) {
                            AudioCacheService.this.sendError();
                            AudioCacheService.this.loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes from AudioCacheUpdater, which the downloader receiver starts when a
     * download finishes for a file other than the current one. Only keys still in pendingDownloads
     * lower activeDownloadCount, so a key already settled by another path is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dratatec.mcdavomusicas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.KEY");
                if (key != null) {
                    if (key.length() > 0) {
                        final String path = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.PATH");
                        // The autoplay flag and PendingIntent are read from this broadcast, so
                        // playback can still start for a download recorded into another file.
                        if (intent.getBooleanExtra("com.dratatec.mcdavomusicas.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dratatec.mcdavomusicas.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A CanceledException only means the PendingIntent is no
                                    // longer valid. It is caught, so the bookkeeping below still
                                    // runs.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        if (AudioCacheService.this.isPendingDownload(key)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            AudioCacheService.this.sendDownloaded(key, path);
                            --AudioCacheService.this.activeDownloadCount;
                            // The clamp keeps extra decrements from leaving a negative count that
                            // would delay the next zero crossing.
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                // Passing true also removes the download notification.
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                        else {
                            // A download that was not being counted is still announced, but the
                            // counter is left alone.
                            AudioCacheService.this.sendDownloaded(key, path);
                        }
                    }
                }
            }
            else if ("com.dratatec.mcdavomusicas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update does the same bookkeeping as SAVED but sends no broadcast.
                final String key = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.KEY");
                if (key != null) {
                    if (key.length() > 0) {
                        if (AudioCacheService.this.isPendingDownload(key)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            --AudioCacheService.this.activeDownloadCount;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.dratatec.mcdavomusicas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update also only settles the counter. No error broadcast is sent.
                final String key = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.KEY");
                if (key != null) {
                    if (key.length() > 0) {
                        if (AudioCacheService.this.isPendingDownload(key)) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(key);
                                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                    AudioCacheService.this.pendingDownloads = null;
                                }
                            }
                            --AudioCacheService.this.activeDownloadCount;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to each map the service adopts. Each state change bumps lastChangeTime, broadcasts
     * STATUS_CHANGE with the enum constant's name and the item key, then forwards to
     * externalStatusListener.
     */
    private AudioCacheControl.StatusListener statusHandler = new AudioCacheControl.StatusListener() {

        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheItemState state) {

            // This is what makes every setState on the live map count as an unsaved change.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.dratatec.mcdavomusicas.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // name() sends the enum constant's identifier, so receivers can rebuild the state with
            // valueOf.
            intent.putExtra("com.dratatec.mcdavomusicas.extra.STATUS", state.name());
            intent.putExtra("com.dratatec.mcdavomusicas.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * If the registry has no map for fileName, a fresh empty map is registered under it and a load
     * is started to fill it. Otherwise the registered map is adopted and, when allowed, the old
     * live map is merged into it. Example: switching from "a" to "b" when "b" is absent leaves an
     * empty live map until LOADED for "b" calls this again with copyMapAllowed true.
     */
    private void switchCache(final String fileName, final boolean copyMapAllowed) {

        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            // The fresh map gets both callbacks here because it never passes through the adopt
            // branch.
            this.cache = new AudioCacheMap(this.mapCallback);
            this.cache.statusListener = this.statusHandler;
            putCache(fileName, this.cache);
            startLoading(fileName);
        }
        else {
            newCache.deleteCallback = this.mapCallback;
            newCache.statusListener = this.statusHandler;
            // Merging only with a different map keeps a map from being merged into itself.
            if (copyMapAllowed && this.cache != null && newCache != this.cache)
                newCache.merge(this.cache);
            this.cache = newCache;
        }
        // Set in both branches. Downloads started from now on carry the new name, so their results
        // match currentCache in the downloader receiver.
        this.currentFileName = fileName;
    }

    /**
     * Both stamps are wall-clock milliseconds. A change stamped in the same millisecond as the
     * start of the last confirmed save counts as saved: change at 1000 and save at 1000 gives
     * false, change at 1001 gives true.
     */
    private boolean hasUnsavedChanges() {

        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. setOnlyAlertOnce keeps repeated progress
     * notify calls from alerting again, and setOngoing keeps the user from swiping the
     * notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the live map under the given name, whatever file that name belongs to.
     */
    private void requestSave(final String fileName) {

        this.startSaving(fileName, this.cache);
    }

    /**
     * Being a set, a URI added both by download and by the DOWNLOADING broadcast is held once.
     */
    private void addPendingDownload(String fileUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fileUri);
    }

    /**
     * These three setters act on the live map and do nothing once onDestroy has set it to null.
     */
    @Override
    public final void setProgress(String fileUri, int progressCount) {
        if (this.cache != null)
            this.cache.setProgress(fileUri, progressCount);
    }

    @Override
    public final void setState(String fileUri, CacheItem.CacheItemState state) {
        if (this.cache != null)
            this.cache.setState(fileUri, state);
    }

    @Override
    public final void setDownloaded(String fileUri, boolean state) {
        if (this.cache != null)
            this.cache.setDownloaded(fileUri, state);
    }

    /**
     * Returns true when the URI is already pending, when it is already downloaded with its file on
     * disk (state READY plus an ALREADY_IN_CACHE broadcast), or when a new download starts.
     * Returns false for a null map, a null or empty URI, or no network. Example: a URI flagged
     * downloaded whose file was removed falls through to a fresh download.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Checked first, so repeating a call for a URI in flight does not raise the counter again.
        if (this.isPendingDownload(fromUri))
            return true;

        if (this.cache != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {

                    // overwrite true skips this shortcut even when a usable copy exists.
                    if (!overwrite && this.cache.isDownloaded(fromUri)) {
                        final String toPath = this.cache.getPath(fromUri);
                        if (new File(toPath).exists()) {
                            this.cache.setState(fromUri, CacheItem.CacheItemState.READY);
                            final Intent inCacheIntent = new Intent();
                            inCacheIntent.setAction("com.dratatec.mcdavomusicas.AudioCache.broadcast.ALREADY_IN_CACHE");
                            inCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            inCacheIntent.putExtra("com.dratatec.mcdavomusicas.extra.FROM_URI", fromUri);
                            inCacheIntent.putExtra("com.dratatec.mcdavomusicas.extra.TO_PATH", toPath);
                            this.broadcastManager.sendBroadcast(inCacheIntent);
                            return true;
                        }
                    }

                    if (NetworkUtils.isConnected()){
                        // Each download queued here raises activeDownloadCount and keeps the
                        // service in the foreground. Finishing broadcasts lower the count and
                        // drop the notification at zero.
                        final Notification notification = this.getNotificationBuilder().setContentText("").build();
                        // The count goes up before startForeground, so every foreground start has
                        // a matching decrement in one of the finishing paths.
                        ++this.activeDownloadCount;
                        this.startForeground(R.id.audio_download_notification, notification);
                        this.cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
                        // The return value of mkdirs is ignored because it is also false when the
                        // directory already exists.
                        new File(this.cache.getDirectory()).mkdirs();
                        // A new target path is created and stored in the map, then read back for
                        // the intent, so the intent carries whatever setPath recorded.
                        String toPath = this.cache.createPath(fromUri);
                        this.cache.setPath(fromUri, toPath);
                        final Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.dratatec.mcdavomusicas.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.dratatec.mcdavomusicas.extra.TO_PATH", this.cache.getPath(fromUri));
                        downloadIntent.putExtra("com.dratatec.mcdavomusicas.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.dratatec.mcdavomusicas.extra.AUTOPLAY", autoplay);
                        // Tags the download with the file that is current now. The downloader
                        // receiver compares this tag with currentFileName to choose between
                        // updating the live map and starting AudioCacheUpdater.
                        downloadIntent.putExtra("com.dratatec.mcdavomusicas.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                        downloadIntent.putExtra("com.dratatec.mcdavomusicas.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                            downloadIntent.putExtra("com.dratatec.mcdavomusicas.extra.AUTOPLAY_INTENT", autoplayIntent);
                        downloadIntent.putExtra("com.dratatec.mcdavomusicas.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.dratatec.mcdavomusicas.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(downloadIntent);
                        // Tracked after the downloader is started. The earlier pending check stops
                        // duplicates until a finishing broadcast removes the URI.
                        this.addPendingDownload(fromUri);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * DOWNLOADED announces the source URI and where its file was written.
     */
    final void sendDownloaded(final String fromUri, final String toPath) {

        final Intent intent = new Intent();
        intent.setAction("com.dratatec.mcdavomusicas.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratatec.mcdavomusicas.extra.FROM_URI", fromUri);
        intent.putExtra("com.dratatec.mcdavomusicas.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure: an ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void sendError() {

        final Intent intent = new Intent();
        intent.setAction("com.dratatec.mcdavomusicas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratatec.mcdavomusicas.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as sendError, so listeners tell the two apart only by the
     * ERROR_MESSAGE and FILE extras.
     */
    final void sendErrorMessage(final String fileName, final String errorMessage) {

        final Intent intent = new Intent();
        intent.setAction("com.dratatec.mcdavomusicas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratatec.mcdavomusicas.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dratatec.mcdavomusicas.extra.FILE", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after both ordinary loads and merge loads, so the action alone does not say which kind
     * finished.
     */
    final void sendLoaded(final String fileName) {

        final Intent intent = new Intent();
        intent.setAction("com.dratatec.mcdavomusicas.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratatec.mcdavomusicas.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads.
     */
    final void sendCancelled(final String fileName) {

        final Intent intent = new Intent();
        intent.setAction("com.dratatec.mcdavomusicas.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratatec.mcdavomusicas.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * For delete() the first argument is the item URI. Through mapCallback it is whatever key the
     * map reports.
     */
    final void sendDeleted(final String fromUri, final String toPath) {

        final Intent intent = new Intent();
        intent.setAction("com.dratatec.mcdavomusicas.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dratatec.mcdavomusicas.extra.FROM_URI", fromUri);
        intent.putExtra("com.dratatec.mcdavomusicas.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Plain download: no overwrite, no autoplay, no autoplay intent.
     */
    @Override
    public final boolean download(final String fromUri) {
        return this.download(fromUri, false, false, null);
    }

    /**
     * Only items in QUEUED or DOWNLOADING state are sent a CANCEL. The pending set and counter
     * change only when the downloader's CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(final String fromUri) {
        if (this.cache != null) {
            if (fromUri != null) {
                if (fromUri.length() > 0) {
                    final CacheItem.CacheItemState state = this.cache.getState(fromUri);
                    if (state != CacheItem.CacheItemState.QUEUED && state != CacheItem.CacheItemState.DOWNLOADING) {
                        return;
                    }
                    Intent intent = new Intent("com.dratatec.mcdavomusicas.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.dratatec.mcdavomusicas.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dratatec.mcdavomusicas.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.dratatec.mcdavomusicas.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * Returns false with no network, with no live map, for an empty URI, or when the item is not
     * flagged downloaded, and true otherwise. The actual file removal runs in the background and
     * reports through DELETED or an error message. When the recorded file is already gone, the
     * flags are reset at once with no broadcast.
     */
    @Override
    public final boolean delete(final String uriToDelete) {

        if (this.cache != null) {
            if (uriToDelete != null) {
                if (uriToDelete.length() > 0) {
                    if (!NetworkUtils.isConnected()){
                        return false;
                    }
                    if (this.cache.isDownloaded(uriToDelete)) {
                        final String pathToDelete = this.cache.getPath(uriToDelete);
                        if (pathToDelete != null) {
                            if (pathToDelete.length() > 0) {
                                if (new File(pathToDelete).exists()) {
                                    DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteResultCallback() {
                                        @Override
                                        public final void onResult(boolean executed) {
                                            if (executed) {
                                                // Runs when the task finishes and acts on whichever
                                                // map is live at that moment.
                                                AudioCacheService.this.cache.setDownloaded(uriToDelete, false);
                                                AudioCacheService.this.cache.setState(uriToDelete, CacheItem.CacheItemState.READY);
                                                AudioCacheService.this.sendDeleted(uriToDelete, pathToDelete);
                                            }
                                            else
                                                AudioCacheService.this.sendErrorMessage(uriToDelete, AudioCacheService.this.getString(R.string.unable_to_delete_file, pathToDelete));
                                        }
                                    });
                                    deleteTask.execute(pathToDelete);
                                }
                                else {
                                    // With no file to remove, the item is just marked not
                                    // downloaded and READY.
                                    this.cache.setDownloaded(uriToDelete, false);
                                    this.cache.setState(uriToDelete, CacheItem.CacheItemState.READY);
                                }
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no live map.
     */
    @Override
    public final CacheItem getItem(final String fileUri) {

        if (this.cache != null)
            return this.cache.getItem(fileUri);
        return CacheItem.empty();
    }

    /**
     * The three lookups below fall back to false, false and "" when there is no live map.
     */
    @Override
    public final boolean contains(String fileUri) {
        if (this.cache != null)
            return this.cache.contains(fileUri);
        return false;
    }

    @Override
    public final boolean isDownloaded(String fileUri) {
        if (this.cache != null)
            return this.cache.isDownloaded(fileUri);
        return false;
    }

    @Override
    public final String getPath(String fileUri) {
        if (this.cache != null)
            return this.cache.getPath(fileUri);
        return "";
    }

    /**
     * Skips empty names, files flagged by markNotFound and the current file. Otherwise it starts a
     * loader with MERGE_AND_DELETE, and the loader receiver's merge branch folds that file into
     * the live map and deletes it.
     */
    @Override
    public final void mergeCache(final String fileName) {

        if (fileName.length() > 0) {

            boolean notfound = false;

            if (fileName.length() > 0) {

                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!notfound) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.dratatec.mcdavomusicas.extra.FILENAME", fileName);
                    intent.putExtra("com.dratatec.mcdavomusicas.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Choosing the current file does nothing. The first choice, while currentFileName is empty,
     * adopts the file's map and merges the unnamed live map into it. Later choices save the
     * current map under its own name and then switch without merging. Example: from "a" to "b",
     * "a" is registered and saved, then "b" is adopted or loaded.
     */
    @Override
    public final void setCacheFile(final String fileName) {

        if (fileName.length() > 0) {

            if (cache != null) {

                if (fileName.equals(currentFileName))
                    return;

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }

                // Registered before saving so the saver can look the map up by name.
                putCache(currentFileName, cache);
                requestSave(currentFileName);
            }

            // Also reached when the live map is null, in which case nothing is saved first.
            switchCache(fileName, false);
        }
    }

    /**
     * Ignores null or empty names and a repeat for the load already tracked. Starting a different
     * file replaces loadingFileName, so broadcasts for the earlier load stop matching.
     */
    final void startLoading(String fileName) {

        if (fileName != null) {
            if (fileName.length() > 0) {

                if (fileName.equals(loadingFileName)) {
                    return;
                }

                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dratatec.mcdavomusicas.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);

                // Clears a queued load once it has started, so the saver receiver does not start
                // it again.
                if (fileName.equals(nextFileName)) {
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * False when the set is null, which is how an empty pending set is stored.
     */
    final boolean isPendingDownload(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Handles results from FileDownloader. A result updates the live map when the download was
     * started for the current file or the live map already contains the URI. Only counted
     * downloads lower activeDownloadCount.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts while "a" is current and the user switches to "b".
            // Results then have currentCache false, but still update the live map if "b" also
            // contains the URI.
            boolean currentCache = fileName != null && fileName.equals(currentFileName);

            if ("com.dratatec.mcdavomusicas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        // Also covers downloads this instance did not start itself, so their
                        // completion is counted against the pending set.
                        addPendingDownload(fromUri);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.dratatec.mcdavomusicas.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.dratatec.mcdavomusicas.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.dratatec.mcdavomusicas.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.dratatec.mcdavomusicas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.TO_PATH");
                        // The downloaded flag is set before the state change, so STATUS_CHANGE
                        // listeners already see the item as downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.dratatec.mcdavomusicas.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dratatec.mcdavomusicas.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        // Read before the URI is removed from the pending set below. Checking
                        // afterwards would always give false for downloads from other files.
                        boolean lastDownload = currentCache || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        if (lastDownload) {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // For downloads started from another file, AudioCacheUpdater is asked to
                    // record the result in that file. This runs even when the live map also held
                    // the URI. All original extras are copied first and then KEY, PATH and the
                    // file name are set.
                    if (!currentCache) {
                        final String toPath = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            final Intent updaterIntent = new Intent("com.dratatec.mcdavomusicas.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dratatec.mcdavomusicas.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.dratatec.mcdavomusicas.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dratatec.mcdavomusicas.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.dratatec.mcdavomusicas.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        // Both byte counts default to 0 when the downloader omits them.
                        long progress = intent.getLongExtra("com.dratatec.mcdavomusicas.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.dratatec.mcdavomusicas.extra.TOTAL_BYTES", 0L);
                        String fileTitle = "";
                        final String path = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.TO_PATH");
                        // The notification text is the last path segment, falling back to
                        // backslash separators. Example: "/d/music/song.mp3" shows "song.mp3", and
                        // a path with no separator is shown whole.
                        if (path != null) {
                            fileTitle = path;
                            int separator = fileTitle.lastIndexOf('/');
                            if (separator < 0) {
                                separator = fileTitle.lastIndexOf('\\');
                            }
                            if (separator >= 0) {
                                fileTitle = fileTitle.substring(separator + 1);
                            }
                        }
                        // Uses the same notification id as startForeground, so progress replaces
                        // the foreground notification in place.
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileTitle).setProgress((int)total, (int)progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.dratatec.mcdavomusicas.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancellation marks the item CANCELLED and settles the counter but sends no
                    // broadcast of its own.
                    if (currentCache || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                        if (currentCache || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.dratatec.mcdavomusicas.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        cache.setState(fromUri, CacheItem.CacheItemState.ERROR);
                        // A downloader message goes out as ERROR_MESSAGE without a FILE extra.
                        // With no message, the generic sendError is used.
                        final String error = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dratatec.mcdavomusicas.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dratatec.mcdavomusicas.extra.ERROR_MESSAGE", error);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            sendError();
                        }
                        // Counted the same way as completion, so a failed download also ends the
                        // foreground state once it is the last one.
                        if (currentCache || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Each bind gets a new ServiceBinder wrapping this instance, through which clients reach the
     * AudioCacheControl methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager is set first because statusHandler and the receivers send through it. The
     * map gets its listener before any receiver can deliver results.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a null or EMPTY sentinel map with a real one, so the setters and lookups have a
        // map to work on.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(mapCallback);
        cache.statusListener = statusHandler;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dratatec.mcdavomusicas.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dratatec.mcdavomusicas.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dratatec.mcdavomusicas.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dratatec.mcdavomusicas.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dratatec.mcdavomusicas.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dratatec.mcdavomusicas.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dratatec.mcdavomusicas.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dratatec.mcdavomusicas.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // A fresh registration starts with no tracked save. The same applies to loads
                // below.
                this.savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dratatec.mcdavomusicas.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dratatec.mcdavomusicas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dratatec.mcdavomusicas.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dratatec.mcdavomusicas.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dratatec.mcdavomusicas.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dratatec.mcdavomusicas.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dratatec.mcdavomusicas.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so the SAVED confirmation for that save is
     * never received by this instance. Listeners are then detached from the map, which may stay in
     * the registry.
     */
    @Override
    public void onDestroy() {

        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Last chance to save cache!
        this.saveIfChanged();

        if (this.cache != null) {
            // Detaching keeps a map still held in the registry from calling back into this
            // destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM only start the service. SAVE_CACHE and
     * LOAD_CACHE fall back to currentFileName when no name is given, and DOWNLOAD and DELETE
     * forward their extras to the interface methods.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.dratatec.mcdavomusicas.AudioCache.action.START")) {

        } else if (action.equals("com.dratatec.mcdavomusicas.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED, saving depends on the timestamps. Change 1500 after save 1200
            // saves; change 1000 with save 1000 does not. Without the flag it always requests a
            // save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dratatec.mcdavomusicas.extra.ONLY_IF_CHANGED", false);
            boolean anyChanges = hasUnsavedChanges();
            if (!onlyIfChanged || anyChanges) {
                requestSave(fileName);
            }

        } else if (action.equals("com.dratatec.mcdavomusicas.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoading(fileName);

        } else if (action.equals("com.dratatec.mcdavomusicas.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dratatec.mcdavomusicas.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dratatec.mcdavomusicas.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dratatec.mcdavomusicas.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dratatec.mcdavomusicas.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped. Callers learn the outcome only from the broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.dratatec.mcdavomusicas.AudioCache.action.DELETE")) {

            String uriToDelete = intent.getStringExtra("com.dratatec.mcdavomusicas.extra.FROM_URI");

            delete(uriToDelete);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the platform to call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return true;
    }
}

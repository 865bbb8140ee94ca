/*
 * Models a playlist as four parallel string lists, AudioItems that are built lazily from them, a
 * current index, and repeat and shuffle modes; next and previous walk a play order that is either
 * 0..size-1 or a cached shuffled permutation. PlaylistExpander builds lists from resource arrays,
 * expanding .m3u entries read from assets or HTTP, and records each built list in a static map so
 * that a later expander with the same id inherits its type, modes and owner. PlaylistLoader writes
 * one list as JSON to a private app file and reads it back together with its save time.
 */
package com.dratatec.mcdavomusicas;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ordered list of tracks with a current index and the repeat and shuffle modes that move it.
 * The four lists hold each track's file, title, description and type, as the resource arrays do.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum Type { AUTOMATIC }

    /**
     * A manual move always goes on; a track that ended is played again under ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * The last list built under each id. An expander made from an id and a folder takes its name,
     * type, modes and owner from here.
     */
    private static final Map<String, Playlist> sharedState = new ConcurrentHashMap<>();

    public final String id;
    public final String folder;
    public final List<String> files;
    public final List<String> titles;
    public final List<String> descriptions;
    public final List<String> trackTypes;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;
    public Type type = Type.AUTOMATIC;
    public String ownerClassName;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Null until the first shuffle; order() makes a new one whenever its size no longer matches
     * the track count.
     */
    private List<Integer> shuffledOrder;
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String folder, List<String> files, List<String> titles, List<String> descriptions,
             List<String> trackTypes) {
        this.id = id;
        this.folder = folder;
        // The lists themselves, not copies: the managers hand an expander a list's own lists, and
        // the tracks it adds to them are then in this list too.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * Each track's item is made once, when first read, so that tracks added to the lists later
     * get theirs too.
     */
    private List<AudioItem> items() {
        // Starts at the number of items already made, so each call builds items only for tracks
        // appended since; items already made are kept as they are, which is what lets indexOf
        // compare by identity.
        for (int i = items.size(); i < files.size(); ++i) {
            items.add(new AudioItem(files.get(i), at(titles, i), at(descriptions, i),
                    AudioItem.TrackType.fromName(at(trackTypes, i))));
        }
        return items;
    }

    private static String at(List<String> list, int i) {
        return i < list.size() ? list.get(i) : "";
    }

    public static void resetSharedState() {
        sharedState.clear();
    }

    /**
     * True when any track is a playlist file that expands into tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int filesId) {
        String[] types = context.getResources().getStringArray(trackTypesId);
        String[] files = context.getResources().getStringArray(filesId);
        // Stops at the shorter array, and a PLAYLIST entry with an empty file name doesn't count.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0)
                return true;
        }
        return false;
    }

    public int size() {
        return items().size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items().size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items().get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // The explicit -1 check stops an index of -1 from matching while there is no current
        // track.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        List<AudioItem> items = items();
        // Compares by identity, so only items taken from this list are found.
        for (int i = 0; i < items.size(); ++i)
            if (items.get(i) == item)
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        List<AudioItem> items = items();
        for (int i = 0; i < items.size(); ++i)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /**
     * The play order: the shuffled one under SHUFFLE, made when first needed, else the list's own.
     */
    private List<Integer> order() {
        int size = size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The size check catches tracks added since the last shuffle; the new shuffle then
            // also puts the current track first.
            if (shuffledOrder == null || shuffledOrder.size() != size)
                shuffle();
            return shuffledOrder;
        }
        // A fresh list on each call, so changes made to it are not kept.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size; ++i)
            order.add(i);
        return order;
    }

    /**
     * A new random order, which starts at the current track so that the rest follow it.
     */
    public void shuffle() {
        shuffledOrder = new ArrayList<>();
        for (int i = 0, size = size(); i < size; ++i)
            shuffledOrder.add(i);
        Collections.shuffle(shuffledOrder);
        // The cast selects remove(Object), which removes the value currentIndex rather than the
        // element at that position. E.g. current 3 with shuffle [2,3,0,1] gives [3,2,0,1]; with -1
        // nothing is removed and the order stays fully random.
        if (shuffledOrder.remove((Integer) currentIndex))
            shuffledOrder.add(0, currentIndex);
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares index sequences only, so two SEQUENTIAL lists of equal size always match
        // whatever their tracks; calling order() may also create a shuffled order on either list.
        return other != null && order().equals(other.order());
    }

    /**
     * Returns false, and keeps the index, at the end of the list when it doesn't repeat.
     */
    public boolean next(AdvanceReason reason) {
        if (items().isEmpty())
            return false;
        List<Integer> order = order();
        // Under ONE_TRACK a track that ended keeps its index, and the true return has it played
        // again.
        if (currentIndex != -1 && repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL)
            return true;
        // With no current track indexOf gives -1, so position 0 starts at the head of the order.
        // Example: order [2,0,1] with current 1 gives position 3, past the end, so it wraps to 0
        // and picks 2 under ALL_TRACKS and otherwise returns false.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Returns false, and keeps the index, at the start of the list when it doesn't repeat.
     */
    public boolean previous() {
        if (items().isEmpty())
            return false;
        List<Integer> order = order();
        int position = order.indexOf(currentIndex);
        if (position == 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            // Using the size makes position - 1 the last entry of the order, wrapping backward.
            position = order.size();
        } else if (position < 0) {
            // With no current track this becomes 1, so the step below picks the first track of the
            // order.
            position = 1;
        }
        currentIndex = order.get(position - 1);
        return true;
    }

    public boolean isSameAs(Playlist other) {
        // A matching id is enough; tracks and modes are not compared.
        return other != null && id.equals(other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    private static List<String> list(JSONObject json, String key) throws JSONException {
        // getJSONArray throws JSONException when the key is missing, and load turns that into an
        // IOException.
        JSONArray array = json.getJSONArray(key);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i)
            list.add(array.getString(i));
        return list;
    }

    /**
     * Saves a list to a file in the app's files dir, with the time of saving, and loads it back.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded list was saved, in milliseconds.
         */
        public long loadedAt;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public void load(Context context, String fileName) throws IOException {
            File file = context.getFileStreamPath(fileName);
            // A missing file throws before the state changes, so the loader stays PENDING.
            if (!file.exists())
                throw new FileNotFoundException(file.getPath());
            // A cancel before the read leaves the state CANCELLED and no list loaded.
            if (isCancelled())
                return;
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist(json.getString("id"), json.getString("folder"), list(json, "files"),
                        list(json, "titles"), list(json, "descriptions"), list(json, "trackTypes"));
                // valueOf throws IllegalArgumentException on an unknown name, which is caught
                // below together with JSON errors.
                loaded.type = Type.valueOf(json.getString("type"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // save puts ownerClassName even when it is null; org.json's put with a null value
                // removes the key, so this optional read with a null default gives back null.
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // The saved index is checked against the loaded files, so a value out of range
                // becomes -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                // This is the time save wrote into the file, not the file's modification time.
                loadedAt = json.getLong("savedAt");
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException ex) {
                state = LoadState.FAILED;
                throw new IOException(ex);
            }
            // A cancel that arrives during the read leaves the state CANCELLED even though the
            // list has been set.
            if (!isCancelled())
                state = LoadState.DONE;
        }

        public Playlist build(Context context) {
            // Returns null for a loader made without a list until a load succeeds; the context is
            // not used.
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name; the list must have been set by
            // the constructor or by a load.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject().put("id", playlist.id).put("folder", playlist.folder)
                        .put("files", new JSONArray(playlist.files)).put("titles", new JSONArray(playlist.titles))
                        .put("descriptions", new JSONArray(playlist.descriptions))
                        .put("trackTypes", new JSONArray(playlist.trackTypes)).put("type", playlist.type.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("ownerClassName", playlist.ownerClassName).put("currentIndex", playlist.currentIndex)
                        .put("savedAt", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException ex) {
                state = LoadState.FAILED;
                throw new IOException(ex);
            }
        }
    }

    /**
     * Makes a list from the four resource arrays. expand turns each playlist-file entry (.m3u: one
     * URI or asset path a line, # lines skipped) into its tracks and keeps the other entries.
     */
    public static class PlaylistExpander {
        public String name;
        public String folder = "";
        public Type type = Type.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public List<String> files = new ArrayList<>();
        public List<String> titles = new ArrayList<>();
        public List<String> descriptions = new ArrayList<>();
        public List<String> trackTypes = new ArrayList<>();
        private final Context context;
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        /**
         * For a service that holds no Context: the running application's is used.
         */
        public PlaylistExpander(String id, String folder) {
            // Starts with empty track lists; tracks come from addTracks or expand.
            this.context = ActivityThread.currentApplication();
            this.name = id;
            this.folder = folder;
            Playlist shared = sharedState.get(id);
            if (shared != null) {
                type = shared.type;
                shuffleMode = shared.shuffleMode;
                repeatMode = shared.repeatMode;
                ownerClassName = shared.ownerClassName;
            }
        }

        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
            Resources resources = context.getResources();
            // Appends, so several calls concatenate their arrays; when the arrays differ in
            // length, the missing titles, descriptions or types read as "" once items are built.
            files.addAll(Arrays.asList(resources.getStringArray(filesId)));
            titles.addAll(Arrays.asList(resources.getStringArray(titlesId)));
            descriptions.addAll(Arrays.asList(resources.getStringArray(descriptionsId)));
            trackTypes.addAll(Arrays.asList(resources.getStringArray(trackTypesId)));
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                // The cancel check runs between entries, so a playlist file already being read is
                // finished first.
                for (int i = 0; i < files.length && !isCancelled(); ++i) {
                    String description = i < descriptions.length ? descriptions[i] : "";
                    // Entries whose type isn't PLAYLIST are copied as they are, with a missing
                    // title or type stored as "".
                    if (AudioItem.TrackType.fromName(i < trackTypes.length ? trackTypes[i] : "") != AudioItem.TrackType.PLAYLIST) {
                        add(files[i], i < titles.length ? titles[i] : "", description, i < trackTypes.length ? trackTypes[i] : "");
                        continue;
                    }
                    for (String entry : readPlaylistFile(files[i])) {
                        // Each line becomes an AUDIO track titled with the text after its last
                        // '/', e.g. "music/a.mp3" gives "a.mp3"; it shares the playlist entry's
                        // description, and the entry's own title is dropped.
                        add(entry, entry.substring(entry.lastIndexOf('/') + 1), description,
                                AudioItem.TrackType.AUDIO.name().toLowerCase());
                    }
                }
                if (!isCancelled())
                    state = PlaylistLoader.LoadState.DONE;
            } catch (IOException ex) {
                // One failing playlist file ends the whole expansion as FAILED; tracks added
                // before it stay in the lists, but build then returns null.
                ex.printStackTrace();
                state = PlaylistLoader.LoadState.FAILED;
            }
            return this;
        }

        private void add(String file, String title, String description, String trackType) {
            files.add(file);
            titles.add(title);
            descriptions.add(description);
            trackTypes.add(trackType);
        }

        private List<String> readPlaylistFile(String file) throws IOException {
            // The folder prefix applies only to asset paths; http and https URLs are opened as
            // they are given.
            String path = folder == null || folder.isEmpty() ? file : folder + "/" + file;
            List<String> entries = new ArrayList<>();
            try (InputStream in = file.startsWith("http://") || file.startsWith("https://") ?
                    new URL(file).openStream() : context.getAssets().open(path);
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    // Lines are trimmed first, so indented # lines are skipped as well.
                    if (line.length() > 0 && !line.startsWith("#"))
                        entries.add(line);
                }
            }
            return entries;
        }

        /**
         * Null after a failed expansion.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.FAILED)
                return null;
            // name becomes the list's id. The list takes this expander's own lists, so later adds
            // through this expander also show up in it.
            Playlist playlist = new Playlist(name, folder, files, titles, descriptions, trackTypes);
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Replaces any earlier list under this id, so the next expander made with this id
            // takes these modes and this owner.
            sharedState.put(playlist.id, playlist);
            return playlist;
        }

        public void cancel() {
            // expand checks this between entries, but it sets RUNNING when it begins, so only a
            // cancel made during its run stops it.
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}

/*
 * Holds a final uri, title, description and track type, plus artist, album and year that can be
 * set later, and travels between components as a Parcelable. Identity is the uri alone: sameAs and
 * areSame ignore every other field. The uri's scheme decides the source: http or https makes a
 * track remote, any other non-empty uri makes it an asset, and only remote tracks that are not
 * live streams count as downloadable.
 */
package com.dratatec.mcdavomusicas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a remote URL, or an asset path under the playlist's folder.
 */
public class AudioItem implements Parcelable {
    /**
     * The names are the values of the R.array.*_track_types arrays, in lower case.
     */
    public enum TrackType {
        AUDIO, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType fromName(String name) {
            for (TrackType type : values())
                if (type.name().equalsIgnoreCase(name))
                    return type;
            // An unknown or null name falls back to AUDIO rather than failing, and
            // equalsIgnoreCase lets "live_stream" match LIVE_STREAM.
            return AUDIO;
        }
    }

    /**
     * The shared empty item has an empty uri, so it is neither remote nor an asset.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.AUDIO);

    public final String uri;
    public final String title;
    public final String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public final TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isAsset() {
        return !isRemote() && uri.length() > 0;
    }

    public boolean isDownloadable() {
        return isRemote() && !trackType.isLiveStream();
    }

    public boolean sameAs(AudioItem other) {
        return other != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null on either side gives false, so two nulls are not the same.
        return a != null && a.sameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The array order is the contract with createFromParcel: indices 0 to 2 are the
        // constructor's strings, 3 to 5 are artist, album and year, and 6 is the type name.
        out.writeStringArray(new String[] { uri, title, description, artist, album, year, trackType.name() });
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] values = in.createStringArray();
            // valueOf is enough here, for the name was written by trackType.name() and so matches
            // a constant exactly.
            AudioItem item = new AudioItem(values[0], values[1], values[2], TrackType.valueOf(values[6]));
            item.artist = values[3];
            item.album = values[4];
            item.year = values[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

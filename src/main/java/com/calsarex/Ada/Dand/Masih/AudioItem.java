package com.calsarex.Ada.Dand.Masih;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as the *_track_types arrays name it.
     */
    public enum Type {
        /** A file in the playlist's asset folder. */
        ASSET,
        /** A remote audio file, which can be downloaded to the cache. */
        FILE,
        /** A live stream. */
        STREAM,
        /** A podcast feed, which the playlist builder replaces by the feed's episodes. */
        PODCAST;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Throws IllegalArgumentException for a name that is no type.
         */
        public static Type fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder that matches no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isCacheable() {
        return type == Type.FILE;
    }

    /**
     * True when the track is played from a URL, which is then worth sharing.
     */
    public boolean isStream() {
        return type != Type.ASSET;
    }

    /**
     * The same track: same kind and same URI.
     */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    /**
     * Null-safe matches: two nulls are the same, a null and a track are not.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

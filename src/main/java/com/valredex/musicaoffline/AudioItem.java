package com.valredex.musicaoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset, a file or a stream) and what is known of it.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track is found. The names are the ones the track type arrays use, in lower case.
     */
    public enum Kind {
        ASSET, FILE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * The kind a track type names; an unknown or missing type is a file.
         */
        public static Kind of(String type) {
            for (Kind kind : values()) {
                if (kind.name().equalsIgnoreCase(type)) return kind;
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Kind.FILE, "", "", "");

    public final Kind kind;
    public final String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(Kind kind, String uri, String title, String description) {
        this.kind = kind;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    /**
     * A track with a web address can be fetched into the audio cache.
     */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only a web address means something to the people a track is shared with.
     */
    public boolean isShareable() {
        return isDownloadable();
    }

    /**
     * The same track: the same kind and the same address.
     */
    public boolean matches(AudioItem other) {
        return other != null && other != EMPTY && kind == other.kind && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(kind.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(Kind.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * A Parcelable track record that travels in intents between the screens and the audio service. Its
 * identity is the uri alone: isSameTrack and sameTrack ignore the title and every other field. The
 * type decides how the track is played and whether it may be downloaded.
 */
package com.mivorio.dev746621.app851884;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a stream or remote URL, or an asset path relative to the
 * playlist's folder; it is also the track's identity and its cache key.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The names of the track-type arrays, read case-insensitively; an unknown name is REMOTE.
         */
        static TrackType parse(String name) {
            for (TrackType type : values()) {
                // Example: " podcast " is trimmed and matches PODCAST. A null name is compared as
                // the empty string, so it falls through to REMOTE.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    /**
     * One instance is shared by every call to empty(). Its fields are public, so changing them
     * changes it for all callers.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title, description, uri, artist, album, year;
    /**
     * Default used by the no-argument constructor.
     */
    public TrackType type = TrackType.REMOTE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item with no uri, which matches nothing.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The uri is a web address, so it can be shared.
     */
    public boolean hasLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // An item with a null uri never matches anything, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Null-safe: two missing items are the same.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // True only when both are null; one null and one item gives false.
            return a == b;
        }
        return a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written last, as its enum name. createFromParcel reads the fields back in
        // exactly this order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws on a name that is not one of the constants.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Holds one track's texts, location and type, and moves between components as a Parcelable. The
 * type decides how fileUrl is read and whether the track may be cached or shared. isSameAs and
 * areSame compare tracks by URL, type and title only, so artist, album, year and description never
 * make two tracks differ.
 */
package com.bradator.jordansandhupunjabisongs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. fileUrl is a file name inside the playlist's asset folder for ASSET
 * tracks and a full URL for the other types.
 */
public class AudioItem implements Parcelable {

    /**
     * Track types as the resource arrays name them: "asset", "remote", "stream". An entry of type
     * "playlist" is never a track: the expander lists the tracks it holds in its place.
     */
    public enum Type {
        ASSET, REMOTE, STREAM;

        /** A live stream has no end and no length: it is neither cached nor set as a ringtone. */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Case-insensitive; an unknown or missing name gives REMOTE, a file fetched from its URL.
         */
        public static Type fromString(String name) {
            if (name != null) {
                for (Type type : values()) {
                    // The name is trimmed first, so " Asset " gives ASSET, while "playlist"
                    // matches no type and gives REMOTE.
                    if (type.name().equalsIgnoreCase(name.trim()))
                        return type;
                }
            }
            return REMOTE;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String fileUrl;
    public Type type;

    /**
     * artist, album and year are not taken here; callers set those public fields afterwards, as
     * createFromParcel does.
     */
    AudioItem(String title, String description, String fileUrl, Type type) {
        this.title = title;
        this.description = description;
        this.fileUrl = fileUrl;
        this.type = type;
    }

    /**
     * An item that stands for no track: empty texts and no type, so it is the same as no real
     * track.
     */
    public static AudioItem empty() {
        // Two empty items compare as the same, since their URLs, titles and null types all match.
        return new AudioItem("", "", "", null);
    }

    /** True when both are null or both stand for the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Reference equality decides only when a or b is null, so one null and one item give
        // false.
        if (a == null || b == null)
            return a == b;
        return a.isSameAs(b);
    }

    /** The same track: same file URL, type and title. */
    public boolean isSameAs(AudioItem other) {
        return other != null
                && TextUtils.equals(fileUrl, other.fileUrl)
                && type == other.type
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Remote files can be downloaded to the cache; assets are local and streams never end. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** A remote http(s) URL that means something to someone else; asset names do not. */
    public boolean hasShareableUrl() {
        // The type is checked before the URL, so an asset named like a URL is still not shared; a
        // null type also gives false.
        if (type == null || type == Type.ASSET || fileUrl == null)
            return false;
        String url = fileUrl.toLowerCase(java.util.Locale.US);
        return url.startsWith("http://") || url.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The seven strings are written in the order createFromParcel reads them; changing one
        // side alone mixes up the fields.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(fileUrl);
        // The enum travels by name and null stays null, so an item without a type survives the
        // round trip.
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String description = in.readString();
            String fileUrl = in.readString();
            String typeName = in.readString();
            AudioItem item = new AudioItem(title, description, fileUrl,
                    typeName != null ? Type.valueOf(typeName) : null);
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Holds one track's metadata and location, with tests that decide how the track is played, shared
 * or downloaded, and carries it between components as a Parcelable. Two items count as the same
 * track when type, url and title match; all other fields are ignored. Writing and reading a parcel
 * must keep the same field order.
 */
package com.mivorio.dev800077.app920601;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * Shared instance: every caller of empty() gets this same object, so changing its public
     * fields changes them for all callers.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title = "";
    public String album = "";
    public String composer = "";
    public String artist = "";
    public String year = "";
    public String genre = "";
    public String url = "";
    public String description = "";
    public TrackType type = TrackType.FILE;

    public AudioItem() {
    }

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean sameTrack(AudioItem first, AudioItem second) {
        // Two nulls match; a null and a non-null never match, in either order, because isSameItem
        // rejects a null argument.
        return first == null ? second == null : first.isSameItem(second);
    }

    boolean isSameItem(AudioItem other) {
        // Throws NullPointerException if this item's url or title is null.
        return other != null && type == other.type && url.equals(other.url) && title.equals(other.title);
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isRemote() {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /** A remote address that means something to whoever the link is shared with. */
    boolean isShareableLink() {
        return !isAsset() && isRemote();
    }

    boolean isDownloadable() {
        // A remote STREAM or ASSET item is not downloadable; only a remote FILE is.
        return type == TrackType.FILE && isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(album);
        out.writeString(composer);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(url);
        out.writeString(description);
        // The type is written by name, so valueOf on the reading side needs a constant of that
        // exact name.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            // Fields are read back in exactly the order writeToParcel wrote them.
            item.title = in.readString();
            item.album = in.readString();
            item.composer = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.mivorio.dev800077.app920601;

/**
 * What a track's url names; the names are those used in the screens' track type arrays.
 */
public enum TrackType {
    /** A file in the app's assets, under the playlist's audio folder. */
    ASSET,
    /** A remote file that can be downloaded into the cache. */
    FILE,
    /** A live stream. */
    STREAM,
    /** A podcast feed; a playlist manager expands it into the feed's episodes. */
    PODCAST;

    boolean isLiveStream() {
        return this == STREAM;
    }

    boolean isExpandable() {
        return this == PODCAST;
    }

    /** The type a track types array names, such as "asset" or "stream". */
    static TrackType fromName(String name) {
        return valueOf(name.trim().toUpperCase(java.util.Locale.US));
    }
}

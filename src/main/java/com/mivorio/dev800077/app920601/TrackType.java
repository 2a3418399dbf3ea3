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
    STREAM;

    boolean isLiveStream() {
        return this == STREAM;
    }
}

package com.mivorio.dev800077.app920601;

/**
 * One entry of the download cache: where a URL's file is, whether it is complete, and what is
 * happening to it.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The file is fully downloaded. */
    public boolean completed;
    /** The file's name in the cache directory. */
    public String fileName = "";
    /** The playback position in the file, in ms. */
    public int progress;

    /** The entry of a URL the cache does not track. */
    static CacheItem empty() {
        return EMPTY;
    }
}

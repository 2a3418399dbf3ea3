package com.mivorio.dev800077.app920601;

/**
 * Told of every change to an entry of a cache map.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}

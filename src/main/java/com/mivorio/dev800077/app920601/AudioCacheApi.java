package com.mivorio.dev800077.app920601;

import android.app.PendingIntent;

/**
 * What a screen asks of the download cache.
 */
public interface AudioCacheApi {
    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.CacheState value);

    void setCompleted(String key, boolean value);

    /** Merges an older cache file into the current one. */
    void requestLoad(String file);

    boolean downloadFile(String uri);

    boolean download(String uri, boolean overwrite, boolean isAutoplay, PendingIntent playback);
}

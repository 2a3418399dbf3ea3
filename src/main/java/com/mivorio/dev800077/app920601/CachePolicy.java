package com.mivorio.dev800077.app920601;

import android.os.Environment;

/**
 * When the cache may download and delete: its files lie on the external storage, which must be
 * mounted.
 */
final class CachePolicy {
    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads start by themselves whenever downloads are allowed. */
    static boolean isAutoDownloadEnabled() {
        return isAllowed();
    }
}

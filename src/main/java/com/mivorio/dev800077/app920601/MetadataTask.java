/*
 * Reads a track's metadata on a background thread with MediaMetadataRetriever and hands the
 * resulting TrackInfo to the dialog callback through deliver. The source is opened as a network
 * URL or as a local path, depending on its scheme.
 */
package com.mivorio.dev800077.app920601;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a file, local or remote (by its URL).
 */
class MetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final DialogCallback callback;

    MetadataTask(DialogCallback callback, Runnable onFailure) {
        super(onFailure);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the http and https prefixes, matched case-sensitively, take the
            // URL-with-headers form of setDataSource. An empty header map sends no extra request
            // headers. Any other string is opened as a local path.
            if (urls[0].startsWith("http://") || urls[0].startsWith("https://")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on both return paths, so the retriever is released whether or not reading
            // succeeded.
            release(retriever);
        }
    }

    @Override
    void deliver(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}

/*
 * Reads artist, album and year from an audio file in the app's assets on a background thread, and
 * hands the result to a dialog callback. doInBackground points a MediaMetadataRetriever at the
 * asset's bytes and builds the result with the superclass's readMetadata. The onFailure runnable
 * goes to the superclass, and deliver passes whatever result it gets, null included, to the
 * callback.
 */
package com.mivorio.dev800077.app920601;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an audio file in the app's assets.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final DialogCallback callback;

    AssetInfoTask(DialogCallback callback, Runnable onFailure) {
        super(onFailure);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used, and its offset and length pick out the asset's
            // bytes inside the file that holds it.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A runtime failure while reading, such as from setDataSource, gives null instead of
            // an exception.
            return null;
        } finally {
            // The finally block runs on both paths, so the retriever is released and the asset
            // descriptor closed even when reading fails.
            release(retriever);
            try {
                assets[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void deliver(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}

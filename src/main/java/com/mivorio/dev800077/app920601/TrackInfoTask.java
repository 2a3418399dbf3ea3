package com.mivorio.dev800077.app920601;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads what the track-info dialog shows, off the main thread. The screens keep the running task
 * so that cancelling the progress dialog stops it. A read that gives nothing runs the screen's
 * failure Runnable.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    private final Runnable onFailure;

    TrackInfoTask(Runnable onFailure) {
        this.onFailure = onFailure;
    }

    /** Hands a result to the screen. */
    abstract void deliver(Result result);

    @Override
    protected void onPostExecute(Result result) {
        if (result != null) {
            deliver(result);
        } else {
            onFailure.run();
        }
    }

    /** The artist, album and year that a retriever's source holds. */
    static TrackInfo readMetadata(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException alreadyReleased) {
            // Nothing is left to free.
        }
    }

    private static String text(String value) {
        return value != null ? value : "";
    }
}

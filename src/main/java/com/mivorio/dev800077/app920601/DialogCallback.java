package com.mivorio.dev800077.app920601;

/**
 * Hears the metadata read for the track-info dialog.
 */
public interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

/*
 * Supplies this screen's track resource arrays, row layout, title and playlist manager class to
 * PlaylistScreen, and keeps the strings that fill track-info dialog 2. requestTrackInfo hands the
 * superclass a fetch callback, a show runnable, a dialog callback and an error runnable, each
 * bound to this screen and, except the error runnable, to the item. showTrackInfo is the instance
 * method the fetch callback calls to display a stream's status.
 */
package com.mivorio.dev800077.app920601;

import android.content.Intent;
import android.view.View;

/**
 * The Nature Sounds playlist screen.
 */
public class Audio488574 extends PlaylistScreen {
    /**
     * These strings are passed to fillTrackInfo for dialog 2 and are rewritten on every display.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /** The stream whose status page failed last. */
    volatile String lastBadHtml;

    @Override
    int[] getTrackArrays() {
        return new int[] {R.array.Audio488574_track_files, R.array.Audio488574_track_titles,
                R.array.Audio488574_track_descriptions, R.array.Audio488574_track_types};
    }

    @Override
    int getRowLayout() {
        return R.layout.audio_list_row_audio488574;
    }

    @Override
    int getTitleId() {
        return R.string.Audio488574_activity_title;
    }

    @Override
    Class<?> getManager() {
        return Audio488574_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audio488574_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent getLoadIntent(String fileName) {
        return Audio488574_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    boolean isManagerBusy() {
        return Audio488574_PlaylistManager.isLoading(this) || Audio488574_PlaylistManager.isExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio488574_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio488574_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        // lastBadHtml is null until a fetch error with code -1 or -3 stores a page.
        getTrackInfo(item, lastBadHtml, new TrackInfoFetchCallback(this, item), new ShowTrackInfoRunnable(this, item),
                new TrackInfoDialogCallback(this, item), new TrackInfoErrorRunnable(this));
    }

    @Override
    void fillTrackInfo(View dialogView) {
        fillTrackInfo(dialogView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription);
    }

    /** Shows a stream's state, read from its status page, in dialog 2. */
    void showTrackInfo(AudioItem item, ItemResult result) {
        removeDialog(3);
        // prepareTrackInfo runs before the fields are overwritten.
        prepareTrackInfo();
        // The title joins the item title and the stream name with a space, so "Birds" and "Dawn"
        // give "Birds Dawn".
        trackInfoTitle = item.title + " " + result.getStreamName();
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The stream's state goes in the shoutcast slot, and artist, album and year stay empty.
        trackInfoShoutcast = describeStream(result);
        trackInfoDescription = item.description;
        showingTrackInfo = true;
        // Only the fields and the flag change before dialog 2 is shown; no view refresh is called
        // here.
        showDialog(2);
    }
}

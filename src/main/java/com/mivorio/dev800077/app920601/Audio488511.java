/*
 * Supplies this screen's track resource arrays, row layout, title and playlist manager class to
 * PlaylistScreen, and holds the strings that fill track-info dialog 2. requestTrackInfo gives the
 * superclass four handlers bound to this screen and the chosen item, plus the last failed status
 * page. Those handler classes fill the fields and show dialog 2 through handleItemResult and the
 * static wrappers below.
 */
package com.mivorio.dev800077.app920601;

import android.content.Intent;
import android.view.View;

/**
 * The Morning Sounds playlist screen.
 */
public class Audio488511 extends PlaylistScreen {
    /**
     * These six strings are the values fillTrackInfo passes on for dialog 2, and the handler
     * classes set them before calling showDialog(2).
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
        // The four arrays are always in the order files, titles, descriptions, types.
        return new int[] {R.array.Audio488511_track_files, R.array.Audio488511_track_titles,
                R.array.Audio488511_track_descriptions, R.array.Audio488511_track_types};
    }

    @Override
    int getRowLayout() {
        return R.layout.audio_list_row_audio488511;
    }

    @Override
    int getTitleId() {
        return R.string.Audio488511_activity_title;
    }

    @Override
    Class<?> getManager() {
        return Audio488511_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audio488511_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent getLoadIntent(String fileName) {
        return Audio488511_PlaylistManager.getLoadIntent(this, fileName);
    }

    @Override
    boolean isManagerBusy() {
        return Audio488511_PlaylistManager.isLoading(this) || Audio488511_PlaylistManager.isExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio488511_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio488511_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        // lastBadHtml is passed as it stands, so it is null until an error callback stores a page.
        getTrackInfo(item, lastBadHtml, new Audio488511_ItemCallback(this, item), new Audio488511_ShowInfoRunnable(this, item),
                new Audio488511_DialogCallback(this, item), new Audio488511_ToastRunnable(this));
    }

    @Override
    void fillTrackInfo(View dialogView) {
        fillTrackInfo(dialogView, trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription);
    }

    /** Shows a stream's state, read from its status page, in dialog 2. */
    static void handleItemResult(Audio488511 activity, AudioItem item, ItemResult result) {
        activity.removeDialog(3);
        // The clear step, which calls prepareTrackInfo, runs before any field is set.
        clearTrackInfo(activity);
        // The title is the item title, a space and the stream name, so "Rain" and "Live" give
        // "Rain Live".
        activity.trackInfoTitle = item.title + " " + result.getStreamName();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        // The stream's state text goes in the shoutcast slot, and artist, album and year are
        // blanked.
        activity.trackInfoShoutcast = activity.describeStream(result);
        activity.trackInfoDescription = item.description;
        // No view refresh is made on this path; only the fields and the flag change before
        // showDialog(2).
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    /**
     * The three wrapper names differ from their targets: clearTrackInfo calls prepareTrackInfo,
     * applyTrackInfo calls refreshTrackInfoViews, and refreshTrackInfo calls resetTrackInfoDialog.
     */
    static void clearTrackInfo(Audio488511 activity) {
        activity.prepareTrackInfo();
    }

    static void applyTrackInfo(Audio488511 activity) {
        activity.refreshTrackInfoViews();
    }

    static void refreshTrackInfo(Audio488511 activity) {
        activity.resetTrackInfoDialog();
    }
}

/*
 * Supplies this screen's track resources, row layout, title and playlist manager class to
 * PlaylistScreen, and keeps the strings that fill track-info dialog 2. requestTrackInfo hands the
 * superclass four handlers bound to this screen and item, plus the last failed status page in
 * lastError. handleItemResult shows a stream's status, and the three small methods at the end
 * forward to superclass methods under different names.
 */
package com.mivorio.dev800077.app920601;

import android.content.Intent;
import android.view.View;

/**
 * The City Sounds playlist screen.
 */
public class Audio488575 extends PlaylistScreen {
    /**
     * These fields are passed to fillTrackInfo in the order title, artist, album, year, comment,
     * description.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    /** The stream's state. */
    String infoComment;
    String infoDescription;
    boolean showingInfo;
    /** The stream whose status page failed last. */
    volatile String lastError;

    @Override
    int[] getTrackArrays() {
        return new int[] {R.array.Audio488575_track_files, R.array.Audio488575_track_titles,
                R.array.Audio488575_track_descriptions, R.array.Audio488575_track_types};
    }

    @Override
    int getRowLayout() {
        return R.layout.audio_list_row_audio488575;
    }

    @Override
    int getTitleId() {
        return R.string.Audio488575_activity_title;
    }

    @Override
    Class<?> getManager() {
        return Audio488575_PlaylistManager.class;
    }

    @Override
    String getManagerPrefix() {
        return Audio488575_PlaylistManager.getPrefix();
    }

    @Override
    Intent getLoadIntent(String fileName) {
        return Audio488575_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    boolean isManagerBusy() {
        // A single manager call answers whether the manager is loading or expanding.
        return Audio488575_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio488575_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio488575_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        getTrackInfo(item, lastError, new Audio488575_ItemCallback(this, item), new Audio488575_ShowInfoRunnable(this, item),
                new Audio488575_DialogCallback(this, item), new Audio488575_ToastRunnable(this));
    }

    @Override
    void fillTrackInfo(View dialogView) {
        // infoComment fills the slot that the other screens call shoutcast.
        fillTrackInfo(dialogView, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    /** Shows a stream's state, read from its status page, in dialog 2. */
    void handleItemResult(AudioItem item, ItemResult result) {
        removeDialog(3);
        // onInfoRequestFinished calls prepareTrackInfo before the fields change.
        onInfoRequestFinished();
        // For item "Traffic" and stream name "Night", the title becomes "Traffic Night".
        infoTitle = item.title + " " + result.getStreamName();
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // The stream's state goes in infoComment, and artist, album and year are blanked.
        infoComment = describeStream(result);
        infoDescription = item.description;
        showingInfo = true;
        showDialog(2);
    }

    /**
     * onInfoRequestFinished calls prepareTrackInfo, updateInfoText calls refreshTrackInfoViews and
     * resetInfoDialog calls resetTrackInfoDialog.
     */
    void onInfoRequestFinished() {
        prepareTrackInfo();
    }

    void updateInfoText() {
        refreshTrackInfoViews();
    }

    void resetInfoDialog() {
        resetTrackInfoDialog();
    }
}

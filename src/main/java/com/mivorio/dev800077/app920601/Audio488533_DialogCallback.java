/*
 * Receives the metadata read for an item and loads it into the screen's track-info fields through
 * the screen's static helpers: clearTrackInfo, then the fields, then applyTrackInfo and
 * refreshTrackInfo around setting showingTrackInfo, and finally dialog 2 in place of dialog 3.
 */
package com.mivorio.dev800077.app920601;

final class Audio488533_DialogCallback implements DialogCallback {
    final Audio488533 activity;
    final AudioItem item;

    Audio488533_DialogCallback(Audio488533 audio488533, AudioItem audioItem) {
        this.activity = audio488533;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audio488533.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty but still opens the dialog.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio488533.applyTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio488533.refreshTrackInfo(this.activity);
        this.activity.showDialog(2);
    }
}

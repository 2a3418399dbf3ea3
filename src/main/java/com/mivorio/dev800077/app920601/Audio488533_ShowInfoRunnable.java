/*
 * Shows dialog 2 in place of dialog 3 for an item without reading metadata: after clearTrackInfo
 * and refreshTrackInfo, title and description come from the item and the other fields are set
 * empty before applyTrackInfo.
 */
package com.mivorio.dev800077.app920601;

final class Audio488533_ShowInfoRunnable implements Runnable {
    final Audio488533 activity;
    final AudioItem item;

    Audio488533_ShowInfoRunnable(Audio488533 audio488533, AudioItem audioItem) {
        this.activity = audio488533;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio488533.clearTrackInfo(this.activity);
        Audio488533.refreshTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio488533.applyTrackInfo(this.activity);
        // The flag is set after applyTrackInfo, as in the metadata callback.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
